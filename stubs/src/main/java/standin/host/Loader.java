// Stand-in for the Fabric loader: reads each fabric.mod.json on the class path, creates its client entrypoints and initialises them; its main is the start of the stand-in host.
package standin.host;

import java.nio.file.Path;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_332;
import net.minecraft.class_437;

import standin.host.mixin.MixinAgent;

public final class Loader {
    private Loader() {}

    /** Creates and runs every client entrypoint named in the fabric.mod.json files, in class path order. */
    public static void initializeClients() {
        try {
            // Runs only client entrypoints given as plain class names, whereas Fabric runs main
            // entrypoints first and also accepts entrypoints written as objects or in the
            // Class::member form.
            for (JsonObject mod : MixinAgent.mods()) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("client")) continue;
                for (JsonElement name : entrypoints.getAsJsonArray("client")) {
                    ClientModInitializer entry = (ClientModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                    entry.onInitializeClient();
                }
            }
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException("A mod could not be loaded", e);
        }
    }

    /**
     * Starts the game with the mods, plays a second of ticks, presses the first mod key binding and prints
     * the strings drawn by a frame of the screen that opens. Argument: the config folder (default ./config).
     */
    public static void main(String[] args) {
        StandInHost host = StandInHost.start(Path.of(args.length > 0 ? args[0] : "config"));
        host.tick(20);
        host.key(KeyBindingHelper.registered().get(0).code());
        host.tick(1);
        class_437 screen = host.client().field_1755;
        System.out.println("Screen: " + screen.getClass().getName() + " \"" + screen.method_25440().getString() + "\"");
        for (class_332.Drawn d : host.frame()) System.out.println(d.x() + "," + d.y() + "  " + d.text());
        host.stop();
    }
}
