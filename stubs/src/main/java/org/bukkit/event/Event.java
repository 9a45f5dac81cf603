// Stand-in for the Paper API (see README.md): only what SimpleLumber calls.
package org.bukkit.event;

public abstract class Event {
    /** Only events that can be cancelled override this. */
    public boolean isCancelled() {
        return false;
    }
}
