/*
 * Plain stand-in for Fabric API's outgoing chat and command events: the invokers return false as
 * soon as one listener does. Command text comes without its slash.
 */
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ClientSendMessageEvents {
    public static final Event<AllowChat> ALLOW_CHAT = EventFactory.createArrayBacked(AllowChat.class,
            listeners -> message -> {
                for (AllowChat listener : listeners) if (!listener.allowSendChatMessage(message)) return false;
                return true;
            });
    public static final Event<AllowCommand> ALLOW_COMMAND = EventFactory.createArrayBacked(AllowCommand.class,
            listeners -> command -> {
                for (AllowCommand listener : listeners) if (!listener.allowSendCommandMessage(command)) return false;
                return true;
            });

    private ClientSendMessageEvents() {}

    public interface AllowChat {
        boolean allowSendChatMessage(String message);
    }

    public interface AllowCommand {
        boolean allowSendCommandMessage(String command);
    }
}
