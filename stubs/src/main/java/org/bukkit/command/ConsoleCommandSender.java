// Stand-in for the Paper API (see README.md): only what SimpleLumber calls.
package org.bukkit.command;

public class ConsoleCommandSender extends CommandSender {
    /** The console holds every permission. */
    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
