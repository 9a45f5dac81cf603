// Stand-in for the Paper API (see README.md): only what SimpleLumber calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    /** Air has no meta, items with durability a Damageable one. */
    public ItemStack(Material type) {
        this.type = type;
        if (type != Material.AIR) {
            meta = type.getMaxDurability() > 0 ? new Damageable() : new ItemMeta();
        }
    }

    public Material getType() {
        return type;
    }

    /** Returns a copy: changes take effect only through setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta == null ? null : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type);
        copy.meta = getItemMeta();
        return copy;
    }
}
