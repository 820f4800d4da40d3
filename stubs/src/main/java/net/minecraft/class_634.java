// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): records the commands sent (packets go nowhere, as there is no server); game messages received pass Fabric's receive events.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public class class_634 {
    private final class_310 client;
    private final List<String> commands = new CopyOnWriteArrayList<>();

    public class_634(class_310 client) {
        this.client = client;
    }

    /** Sends a command (no leading slash) unless a Fabric ALLOW_COMMAND listener refuses it. */
    public void method_45730(String command) {
        // Only ALLOW_COMMAND runs here, while Fabric in the game also fires MODIFY_COMMAND,
        // COMMAND and COMMAND_CANCELED.
        if (ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(command)) commands.add(command);
    }

    public void method_52787(class_2596 packet) {}

    /** A game message from the server: ALLOW_GAME may hide it, MODIFY_GAME may change it, then it is shown. */
    public void onGameMessage(class_2561 message, boolean overlay) {
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, overlay)) return;
        // GAME and GAME_CANCELED are not fired here.
        client.showMessage(ClientReceiveMessageEvents.MODIFY_GAME.invoker().modifyReceivedGameMessage(message, overlay), overlay);
    }

    public List<String> commands() { return commands; }
}
