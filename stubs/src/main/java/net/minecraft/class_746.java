// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): name, UUID, position, age, armour, open menu and messages of the local player.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public class class_746 extends class_1657 {
    private final class_310 client;
    public final class_634 field_3944;
    public int field_6012;
    public final class_1723 field_7498 = new class_1723();
    public class_1703 field_7512 = field_7498;
    private final String name;
    private final UUID uuid;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);

    public class_746(class_310 client, class_634 networkHandler, String name, UUID uuid) {
        this.client = client;
        this.field_3944 = networkHandler;
        this.name = name;
        this.uuid = uuid;
    }

    public class_2561 method_5477() { return class_2561.method_43470(name); }

    public UUID method_5667() { return uuid; }

    /**
     * The position is fixed at 0.5, 64, 0.5 here, while Minecraft returns where the player stands.
     */
    public double method_23317() { return 0.5; }

    public double method_23318() { return 64.0; }

    public double method_23321() { return 0.5; }

    public void method_5783(class_3414 sound, float volume, float pitch) {
        // Volume and pitch are ignored here, unlike Minecraft.
        client.method_1483().method_4873(new class_1109(sound, class_3419.field_15248));
    }

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }

    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }

    /** Shows a message in the chat, or in the action bar when overlay is set. */
    public void method_7353(class_2561 message, boolean overlay) { client.showMessage(message, overlay); }

    /** Back to the player's own menu, and no screen. */
    public void method_3137() {
        field_7512 = field_7498;
        client.method_1507(null);
    }

    /** Tells the server the menu is closed, then closes it here. */
    public void method_7346() {
        field_3944.method_52787(new class_2815(field_7512.field_7763));
        method_3137();
    }
}
