// Stand-in for the Paper API (see README.md): only what SimpleLumber calls.
package org.bukkit.command;

public abstract class Command {
}
