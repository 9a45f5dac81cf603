// Stand-in for the Paper API (see README.md): only what SimpleLumber calls.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

public final class Tag<T> {
    /**
     * Far fewer materials than the server's log, leaf and axe tags hold.
     */
    public static final Tag<Material> LOGS = new Tag<>(EnumSet.of(Material.OAK_LOG, Material.BIRCH_LOG));
    public static final Tag<Material> LEAVES = new Tag<>(EnumSet.of(Material.OAK_LEAVES));
    public static final Tag<Material> ITEMS_AXES = new Tag<>(EnumSet.of(Material.IRON_AXE));

    private final Set<T> values;

    private Tag(Set<T> values) {
        this.values = values;
    }

    public boolean isTagged(T item) {
        return values.contains(item);
    }
}
