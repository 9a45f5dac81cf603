/*
 * Handles a player breaking a log: it collects the same-type logs connected to it, checks that
 * enough adjacent leaves make it a tree, gathers leaves within a radius, and hands both lists to
 * the plugin's sequential break in place of the vanilla single-block break. Checks run in order:
 * log tag, permission, per-player toggle, sneaking, game mode, held item, tree size and leaves,
 * tool durability, block conflicts. Any failed check returns early and the normal break goes
 * ahead. Tool wear is applied before the event is cancelled.
 */
package brisania.simplelumber.listeners;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;

import brisania.simplelumber.SimpleLumber;

public class TreeListener implements Listener {
    private final SimpleLumber plugin;

    public TreeListener(SimpleLumber plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH priority with ignoreCancelled means breaks already cancelled by earlier listeners are
     * skipped.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block startBlock = event.getBlock();
        UUID playerUUID = player.getUniqueId();

        if (!Tag.LOGS.isTagged(startBlock.getType())
                || !player.hasPermission("simplelumber.use")
                || !plugin.isPlayerEnabled(playerUUID)
                || (plugin.isConfigDisableOnSneak() && player.isSneaking())) {
            return;
        }

        GameMode gameMode = player.getGameMode();
        // Creative and spectator players always get the vanilla break.
        if (gameMode != GameMode.SURVIVAL && gameMode != GameMode.ADVENTURE) return;

        PlayerInventory inventory = player.getInventory();
        ItemStack itemInHand = inventory.getItemInMainHand();
        // An empty main hand stops here, so bare-hand breaks never chain, even when no axe is
        // required.
        if (itemInHand.getType() == Material.AIR) return;

        boolean isAxe = Tag.ITEMS_AXES.isTagged(itemInHand.getType());
        if (plugin.isConfigRequireAxe() && !isAxe) return;

        List<Block> logBlocks = findConnectedLogs(startBlock);
        // A single log has nothing to chain, so it breaks normally.
        if (logBlocks.size() <= 1) return;

        if (!isValidTree(logBlocks)) {
            // Not enough leaves; let the server handle it normally
            return;
        }

        // Only the log count is passed for the durability check; leaves add no wear here.
        if (!plugin.canToolHandleDamage(itemInHand, logBlocks.size())) return;

        List<Block> leafBlocks = findLeavesNearLogs(logBlocks);
        List<Block> allBlocks = new ArrayList<>(logBlocks.size() + leafBlocks.size());
        allBlocks.addAll(logBlocks);
        allBlocks.addAll(leafBlocks);

        if (plugin.hasBlockConflicts(allBlocks)) return;

        // If the tool breaks, the event stays uncancelled with drops off: the start log vanishes
        // without items and no sequential break starts.
        if (applyToolDamageIfNeeded(player, inventory, itemInHand, logBlocks.size())) {
            event.setDropItems(false);
            return;
        }
        // Cancelling keeps the start log in place; it is still the first entry of logBlocks, so
        // the sequential break handles it.
        event.setDropItems(false);
        event.setCancelled(true);
        plugin.startSequentialBreak(player, itemInHand, logBlocks, leafBlocks);
    }

    /**
     * Cleans up player data when they leave.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.cleanupPlayer(event.getPlayer().getUniqueId());
    }

    /**
     * Returns true if the detected log group includes enough leaves to qualify as a tree.
     */
    private boolean isValidTree(List<Block> logBlocks) {
        int minLeaves = plugin.getConfigMinLeavesForTree();
        // Zero or a negative minimum turns the leaf check off.
        if (minLeaves <= 0) return true;

        int leafCount = 0;
        // Leaves that touch several logs are counted once through this set. Example: with a
        // minimum of 3, the first log touching 2 leaves and the second touching 1 new leaf returns
        // true after the second log.
        Set<Block> checkedBlocks = new HashSet<>();

        for (Block logBlock : logBlocks) {
            // Check the 3x3x3 area around each log
            for (int x = -1; x <= 1 && leafCount < minLeaves; x++) {
                for (int y = -1; y <= 1 && leafCount < minLeaves; y++) {
                    for (int z = -1; z <= 1 && leafCount < minLeaves; z++) {
                        if (x == 0 && y == 0 && z == 0) continue;

                        Block neighbor = logBlock.getRelative(x, y, z);
                        // Only count each leaf block once
                        if (Tag.LEAVES.isTagged(neighbor.getType()) && checkedBlocks.add(neighbor)) {
                            leafCount++;
                        }
                    }
                }
            }
            if (leafCount >= minLeaves) return true;
        }

        return false;
    }

    /**
     * Applies tool damage and breaks tool if at max durability.
     * @return true if tool broke and is no longer usable
     */
    private boolean applyToolDamageIfNeeded(Player player, PlayerInventory inventory, ItemStack tool, int logCount) {
        if (!plugin.isConfigDamageAxe() || !Tag.ITEMS_AXES.isTagged(tool.getType()) ||
            !(tool.getItemMeta() instanceof Damageable)) {
            return false;
        }

        // A result of zero or less means no wear is applied and the chain break goes on.
        int effectiveDamage = plugin.calculateEffectiveDamage(tool.getItemMeta(), logCount);
        if (effectiveDamage <= 0) return false;

        Damageable meta = (Damageable) tool.getItemMeta();
        int newDamage = meta.getDamage() + effectiveDamage;
        int maxDurability = tool.getType().getMaxDurability();

        // Example: damage 240 plus an effective damage of 15 gives 255; with a max durability of
        // 250 the item is removed from the hand and the break sound plays.
        if (newDamage >= maxDurability) {
            inventory.setItemInMainHand(null);
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
            return true;
        }

        meta.setDamage(newDamage);
        // The changed meta only takes effect on the stack once it is set back here.
        tool.setItemMeta(meta);
        return false;
    }

    /**
     * Finds connected log blocks of the same type, up to the configured max block limit.
     */
    private List<Block> findConnectedLogs(Block startBlock) {
        List<Block> foundLogs = new ArrayList<>();
        Deque<Block> queue = new ArrayDeque<>();
        Set<Block> visited = new HashSet<>(); // Prevent duplicate processing
        Material logType = startBlock.getType();
        // The cap includes the start block. With a cap of 1 or less the loop never runs, and
        // onBlockBreak rejects the single-entry list.
        int maxLogs = plugin.getConfigMaxBlocks();

        queue.add(startBlock);
        visited.add(startBlock);
        foundLogs.add(startBlock);

        while (!queue.isEmpty() && foundLogs.size() < maxLogs) {
            Block current = queue.removeFirst();
            // All 26 neighbours, diagonals included, are searched breadth-first. Only the exact
            // starting material matches, so different log types are not joined.
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x == 0 && y == 0 && z == 0) continue;
                        // Checked before each neighbour, so the list never grows past maxLogs.
                        if (foundLogs.size() >= maxLogs) return foundLogs; // Break early
                        Block neighbor = current.getRelative(x, y, z);
                        if (neighbor.getType() == logType && visited.add(neighbor)) {
                            foundLogs.add(neighbor);
                            queue.addLast(neighbor);
                        }
                    }
                }
            }
        }
        return foundLogs;
    }

    /**
     * Finds all leaf blocks near the tree, limited by the configured radius
     * and max block limit.
     */
    private List<Block> findLeavesNearLogs(List<Block> logBlocks) {
        int radius = plugin.getConfigLeafSearchRadiusAroundLogs();
        // Leaves may only use what the logs leave of the block budget. Logs at the cap get no
        // leaves.
        int maxLeaves = plugin.getConfigMaxBlocks() - logBlocks.size();

        if (radius <= 0 || maxLeaves <= 0 || logBlocks.isEmpty()) {
            return new ArrayList<>();
        }

        Set<Block> foundLeaves = new HashSet<>();
        World world = logBlocks.get(0).getWorld();
        int minY = world.getMinHeight();
        // The Y range is clamped to the world's build limits; the max height is exclusive, hence
        // the minus one.
        int maxY = world.getMaxHeight() - 1;

        for (Block log : logBlocks) {
            if (foundLeaves.size() >= maxLeaves) {
                break;
            }

            int logX = log.getX();
            int logY = log.getY();
            int logZ = log.getZ();

            // Scans a cube of side 2r+1 around each log; a radius of 2 gives 125 positions per
            // log. Overlapping cubes are deduplicated by the set.
            for (int x = logX - radius; x <= logX + radius && foundLeaves.size() < maxLeaves; x++) {
                for (int y = Math.max(minY, logY - radius); y <= Math.min(maxY, logY + radius) && foundLeaves.size() < maxLeaves; y++) {
                    for (int z = logZ - radius; z <= logZ + radius && foundLeaves.size() < maxLeaves; z++) {
                        Block block = world.getBlockAt(x, y, z);

                        if (Tag.LEAVES.isTagged(block.getType())) {
                            foundLeaves.add(block);
                        }
                    }
                }
            }
        }

        // The leaves come from a HashSet, so their order in the returned list does not follow any
        // scan order.
        return new ArrayList<>(foundLeaves);
    }
}
