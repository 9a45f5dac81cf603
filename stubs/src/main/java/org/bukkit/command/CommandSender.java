// Stand-in for the Paper API (see README.md): only what SimpleLumber calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public abstract class CommandSender {
    private final List<String> messages = new ArrayList<>();

    public abstract boolean hasPermission(String name);

    public void sendMessage(Component message) {
        messages.add(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Host side: the plain text of every message received, oldest first. */
    public List<String> getMessages() {
        return messages;
    }
}
