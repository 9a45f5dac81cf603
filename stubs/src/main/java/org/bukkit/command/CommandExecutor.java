// Stand-in for the Paper API (see README.md): only what SimpleLumber calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
