// Stand-in for the Paper API (see README.md): only what SimpleLumber calls.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
