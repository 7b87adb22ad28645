/*
 * Plain stand-in for Minecraft's ChatComponent: prints each system message as "[chat] text" to
 * stdout and keeps it.
 */
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public void addClientSystemMessage(Component message) {
        messages.add(message.getString());
        System.out.println("[chat] " + message.getString());
    }

    public List<String> messages() { return messages; }
}
