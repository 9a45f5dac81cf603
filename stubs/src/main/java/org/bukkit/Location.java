// Stand-in for the Paper API (see README.md): only what SimpleLumber calls.
// Where a player stands is not modelled, so a location carries nothing.
package org.bukkit;

public final class Location {
}
