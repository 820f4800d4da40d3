// Stand-in for Fabric API's ClientSendMessageEvents: a command about to be sent may be refused.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ClientSendMessageEvents {
    /**
     * Only ALLOW_COMMAND here; Fabric API also has chat and modify events.
     */
    public static final Event<AllowCommand> ALLOW_COMMAND = EventFactory.createArrayBacked(AllowCommand.class, ls -> command -> {
        for (AllowCommand l : ls) if (!l.allowSendCommandMessage(command)) return false;
        return true;
    });

    private ClientSendMessageEvents() {}

    @FunctionalInterface
    public interface AllowCommand {
        boolean allowSendCommandMessage(String command);
    }
}
