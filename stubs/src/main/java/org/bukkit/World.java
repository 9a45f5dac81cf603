// Stand-in for the Paper API (see README.md): only what SimpleLumber calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;

/** Blocks held in memory, air where nothing was set. */
public class World {
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final List<Material> drops = new ArrayList<>();

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        if (type == Material.AIR) {
            blocks.remove(List.of(x, y, z));
        } else {
            blocks.put(List.of(x, y, z), type);
        }
    }

    /** Host side: how many blocks of a type stand. */
    public long count(Material type) {
        return blocks.values().stream().filter(type::equals).count();
    }

    /** Host side: the item of every block broken naturally, in order. */
    public List<Material> getDrops() {
        return drops;
    }
}
