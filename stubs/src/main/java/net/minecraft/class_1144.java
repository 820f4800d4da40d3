// Stand-in for Minecraft's SoundManager (intermediary class_1144): records the ids of the sounds played, as there is no audio.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_1144 {
    private final List<String> played = new CopyOnWriteArrayList<>();

    public class_1140.class_11518 method_4873(class_1113 sound) {
        // Records the id instead of playing audio, and always reports field_60954.
        played.add(sound.method_4775().toString());
        return class_1140.class_11518.field_60954;
    }

    /** Plays the sound after a delay: nothing calls it in the stand-in host, SoundMuteMixin injects into it. */
    public void method_4872(class_1113 sound, int delay) {}

    public List<String> played() { return played; }
}
