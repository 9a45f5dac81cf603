// Stand-in for the Paper API (see README.md): only what SimpleLumber calls.
package org.bukkit;

public enum Sound {
    ENTITY_ITEM_BREAK
}
