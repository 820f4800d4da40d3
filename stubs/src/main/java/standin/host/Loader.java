// Stand-in for the Fabric loader: reads each fabric.mod.json on the class path, creates its client entrypoints and initialises them; its main is the start of the stand-in host.
package standin.host;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_476;

public final class Loader {
    private Loader() {}

    /** Creates and runs every client entrypoint named in the fabric.mod.json files, in class path order. */
    public static List<ClientModInitializer> initializeClients() {
        List<ClientModInitializer> started = new ArrayList<>();
        try {
            Enumeration<URL> mods = ClassLoader.getSystemResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                try (InputStreamReader in = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                    JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                    if (entrypoints == null || !entrypoints.has("client")) continue;
                    for (JsonElement name : entrypoints.getAsJsonArray("client")) {
                        ClientModInitializer entry = (ClientModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                        entry.onInitializeClient();
                        started.add(entry);
                    }
                }
            }
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException("A mod could not be loaded", e);
        }
        return started;
    }

    /**
     * Starts the game with the mods, plays a second of ticks, presses the first mod key binding,
     * and prints the strings drawn by a frame of the screen that opens; with none, the game server
     * opens an auction chest menu with listings. Arguments: the config folder (default ./config).
     */
    public static void main(String[] args) {
        StandInHost host = StandInHost.start(Path.of(args.length > 0 ? args[0] : "config"));
        host.tick(20);
        if (!KeyBindingHelper.registered().isEmpty()) {
            host.key(KeyBindingHelper.registered().get(0).code());
            host.tick(1);
        }
        if (host.client().field_1755 == null) {
            host.openContainer("Auction House (Page 1)", 6,
                    StandInHost.stack("diamond_sword", 1, "Sharp Sword", "Price: $1,250", "Seller: Alex"),
                    StandInHost.stack("oak_log", 64, null, "Price: $640", "Seller: Notch"),
                    StandInHost.stack("elytra", 1, null, "Price: $2.5M", "Seller: Herobrine"));
            host.tick(20);
        }
        class_437 screen = host.client().field_1755;
        System.out.println("Screen: " + screen.getClass().getName() + " \"" + screen.method_25440().getString() + "\"");
        // The pointer rests on the chest menu's first slot, or in the middle of another screen.
        boolean chest = screen instanceof class_476;
        host.hover(screen.field_22789 / 2.0 - (chest ? 72 : 0), chest ? (screen.field_22790 - 222) / 2.0 + 26 : screen.field_22790 / 2.0);
        for (class_332.Drawn d : host.frame()) System.out.println(d.x() + "," + d.y() + "  " + d.text());
        host.stop();
    }
}
