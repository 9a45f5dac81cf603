/*
 * Holds the plugin's state and settings for breaking a whole tree's logs and leaves at once.
 * onEnable loads the config and registers TreeListener and the sl command handler; callers then
 * use the cached getters, the per-player toggles, the durability check and startSequentialBreak.
 * Each break run gets a sequence id, and its blocks are reserved in blocksBeingProcessed under
 * that id so overlapping runs are refused. Scheduled runs are kept per player in
 * activeBreakSequences until finishSequence or cancelAllBreakSequences drops them. Breaking is
 * either immediate, or done by a task that runs every tick and works through the logs and then the
 * leaves in batches.
 */
package brisania.simplelumber;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplelumber.commands.ToggleCommand;
import brisania.simplelumber.listeners.TreeListener;

public final class SimpleLumber extends JavaPlugin {

    // Core state
    private final Map<UUID, Boolean> playerToggles = new ConcurrentHashMap<>();
    /**
     * Maps each player's UUID to that player's scheduled runs, keyed by sequence id.
     * finishSequence removes an inner map once it becomes empty.
     */
    private final Map<UUID, Map<Integer, BukkitTask>> activeBreakSequences = new ConcurrentHashMap<>();
    /**
     * Each reserved block maps to the sequence id that reserved it, so one run releasing its
     * blocks cannot drop another run's reservation.
     */
    private final Map<Block, Integer> blocksBeingProcessed = new ConcurrentHashMap<>();
    /**
     * Source of sequence ids. The first run gets 1, and an id is used up even when the run is
     * refused because of a conflict.
     */
    private final AtomicInteger sequenceIdCounter = new AtomicInteger(0);

    // Messages and formatting
    private MiniMessage miniMessage;

    // Cached configuration
    private boolean configRequireAxe;
    private boolean configDisableOnSneak;
    private int configMinLeavesForTree;
    private int configMaxBlocks;
    private boolean configDamageAxe;
    private boolean configRespectUnbreaking;
    private boolean configInstantBreak;
    private int configLogBreakDelayTicks;
    private int configLeafBreakDelayTicks;
    private int configLeafSearchRadiusAroundLogs;

    private Component msgToggleOn;
    private Component msgToggleOff;
    private Component msgNoPermission;
    private Component msgPlayerOnly;

    @Override
    public void onEnable() {
        // This must be assigned before loadConfiguration, because that method deserializes the
        // messages with it.
        miniMessage = MiniMessage.miniMessage();
        loadConfiguration();
        getLogger().info("SimpleLumber has been enabled!");

        // Event listeners
        getServer().getPluginManager().registerEvents(new TreeListener(this), this);

        // Command handling
        ToggleCommand toggleCommand = new ToggleCommand(this);
        getCommand("sl").setExecutor(toggleCommand);
        getCommand("sl").setTabCompleter(toggleCommand);

        // Initialize for online players
        getServer()
            .getOnlinePlayers()
            .forEach(player -> this.playerToggles.put(player.getUniqueId(), true));
    }

    @Override
    public void onDisable() {
        getLogger().info("SimpleLumber has been disabled!");

        // Cancel all active tasks
        activeBreakSequences
            .values()
            .forEach(taskMap ->
                taskMap
                    .values()
                    .forEach(task -> {
                        // Every scheduled run is stopped before the maps are cleared, so no task
                        // keeps breaking blocks after disable.
                        if (!task.isCancelled()) {
                            task.cancel();
                        }
                    })
            );

        // Clear all state
        activeBreakSequences.clear();
        playerToggles.clear();
        blocksBeingProcessed.clear();
    }

    // Config and messages
    public void loadConfiguration() {
        // Writes the bundled config only if none exists yet. reloadConfig then rereads the file,
        // so a reload picks up edits made on disk.
        saveDefaultConfig();
        reloadConfig();
        FileConfiguration config = getConfig();

        // Cache config values
        configRequireAxe = config.getBoolean("require-axe", true);
        configDisableOnSneak = config.getBoolean("disable-on-sneak", true);
        configMinLeavesForTree = config.getInt("min-leaves-for-tree", 6);
        configMaxBlocks = config.getInt("max-blocks-to-break", 250);
        configDamageAxe = config.getBoolean("damage-axe-per-log", true);
        configRespectUnbreaking = config.getBoolean("respect-unbreaking-enchantment", true);
        configInstantBreak = config.getBoolean("instant-break", false);
        configLogBreakDelayTicks = config.getInt("log-break-delay-ticks", 0);
        configLeafBreakDelayTicks = config.getInt("leaf-break-delay-ticks", 0);
        configLeafSearchRadiusAroundLogs = config.getInt("leaf-search-radius-around-logs", 3);

        // Cache message components
        msgToggleOn = miniMessage.deserialize(
            config.getString(
                "messages.toggle-on",
                "<gold>Simple Lumber <green>enabled</green>.</gold>"
            )
        );
        msgToggleOff = miniMessage.deserialize(
            config.getString(
                "messages.toggle-off",
                "<gold>Simple Lumber <red>disabled</red>.</gold>"
            )
        );
        msgNoPermission = miniMessage.deserialize(
            config.getString(
                "messages.no-permission",
                "<red>You do not have permission to use this command.</red>"
            )
        );
        msgPlayerOnly = miniMessage.deserialize(
            config.getString(
                "messages.player-only",
                "<red>This command can only be run by a player.</red>"
            )
        );

        // Validate values on reload
        configMinLeavesForTree = Math.max(0, configMinLeavesForTree);
        // Clamping runs after the values are cached. For example, max-blocks-to-break 0 becomes 1
        // and a delay of -5 becomes 0, so the batch lookup and the tick countdown never see
        // negative values.
        configMaxBlocks = Math.max(1, configMaxBlocks);
        configLogBreakDelayTicks = Math.max(0, configLogBreakDelayTicks);
        configLeafBreakDelayTicks = Math.max(0, configLeafBreakDelayTicks);
        configLeafSearchRadiusAroundLogs = Math.max(
            0,
            configLeafSearchRadiusAroundLogs
        );
    }

    // Getters
    public boolean isConfigRequireAxe() {
        return configRequireAxe;
    }

    public boolean isConfigDisableOnSneak() {
        return configDisableOnSneak;
    }

    public int getConfigMinLeavesForTree() {
        return configMinLeavesForTree;
    }

    public int getConfigMaxBlocks() {
        return configMaxBlocks;
    }

    public boolean isConfigDamageAxe() {
        return configDamageAxe;
    }

    public boolean isConfigRespectUnbreaking() {
        return configRespectUnbreaking;
    }

    public boolean isConfigInstantBreak() {
        return configInstantBreak;
    }

    public int getConfigLogBreakDelayTicks() {
        return configLogBreakDelayTicks;
    }

    public int getConfigLeafBreakDelayTicks() {
        return configLeafBreakDelayTicks;
    }

    public int getConfigLeafSearchRadiusAroundLogs() {
        return configLeafSearchRadiusAroundLogs;
    }

    public Component getMsgToggleOn() {
        return msgToggleOn;
    }

    public Component getMsgToggleOff() {
        return msgToggleOff;
    }

    public Component getMsgNoPermission() {
        return msgNoPermission;
    }

    public Component getMsgPlayerOnly() {
        return msgPlayerOnly;
    }

    // Player toggle helpers
    /** Check if tree chopping is enabled for a given player (enabled by default) */
    public boolean isPlayerEnabled(UUID playerUUID) {
        // A missing entry counts as enabled, so a player whose entry was removed by cleanupPlayer
        // starts enabled again.
        return playerToggles.getOrDefault(playerUUID, true);
    }

    public boolean togglePlayer(UUID playerUUID) {
        // With no entry the current state is enabled, so the first toggle stores false.
        boolean newState = !isPlayerEnabled(playerUUID);
        playerToggles.put(playerUUID, newState);
        return newState;
    }

    public boolean isPlayerChopping(UUID playerUUID) {
        // Only scheduled runs are registered here, so an instant break never makes this true.
        Map<Integer, BukkitTask> tasks = activeBreakSequences.get(playerUUID);
        return tasks != null && !tasks.isEmpty();
    }

    // Cleanup entry points
    public void cleanupPlayer(UUID playerUUID) {
        // The player's runs are cancelled and their reservations released before the toggle entry
        // is dropped.
        cancelAllBreakSequences(playerUUID);
        playerToggles.remove(playerUUID);
    }

    // Conflict detection: true if any block is already reserved
    public boolean hasBlockConflicts(List<Block> blocks) {
        // One shared block is enough to refuse the whole run.
        return blocks.stream().anyMatch(blocksBeingProcessed::containsKey);
    }

    // Reserve/release blocks for safe processing
    private void reserveBlocks(List<Block> blocks, int sequenceId) {
        // put overwrites the owner of a block that is already reserved, which is why
        // startSequentialBreak checks for conflicts before reserving.
        blocks.forEach(block -> blocksBeingProcessed.put(block, sequenceId));
    }

    private void releaseBlocks(List<Block> blocks, int sequenceId) {
        // remove(key, value) drops an entry only while it still holds this sequenceId, so blocks
        // owned by another run stay reserved.
        blocks.forEach(block ->
            blocksBeingProcessed.remove(block, sequenceId)
        );
    }

    // Tool wear checks and helpers
    /** Check if tool can safely handle the total damage from all blocks to be broken */
    public boolean canToolHandleDamage(ItemStack tool, int totalActions) {
        // When axe damage is off, or the item's meta is not Damageable, any number of actions is
        // accepted.
        if (!configDamageAxe || !(tool.getItemMeta() instanceof Damageable)) {
            return true;
        }

        Damageable meta = (Damageable) tool.getItemMeta();
        int currentDamage = meta.getDamage();
        int maxDurability = tool.getType().getMaxDurability();
        // Example: a maximum durability of 250 with 240 damage leaves 10 points.
        int remainingDurability = maxDurability - currentDamage;

        // Worst case: every action costs one durability point
        int expectedDamage = calculateWorstCaseDamage(meta, totalActions);
        // The strict comparison keeps at least one point. With 10 points remaining, 10 actions are
        // refused, while 9 are allowed and leave the tool at 1.
        return expectedDamage < remainingDurability;
    }

    // Worst case ignores Unbreaking, since every roll may still hit
    private int calculateWorstCaseDamage(ItemMeta meta, int actions) {
        // Every branch returns actions unchanged, so the Unbreaking level never lowers the
        // worst-case figure.
        if (!configRespectUnbreaking || meta == null || actions <= 0) {
            return actions;
        }
        int unbreakingLevel = meta.getEnchantLevel(Enchantment.UNBREAKING);
        if (unbreakingLevel <= 0) {
            return actions;
        }
        return actions;
    }

    /** Calculate actual damage for a set number of actions based on unbreaking level. */
    public int calculateEffectiveDamage(ItemMeta meta, int actions) {
        if (!configRespectUnbreaking || meta == null || actions <= 0) {
            return actions;
        }
        int unbreakingLevel = meta.getEnchantLevel(Enchantment.UNBREAKING);
        if (unbreakingLevel <= 0) {
            return actions;
        }
        // Each action is rolled separately. Example: Unbreaking III gives nextInt(4), so each
        // action costs a point with a chance of 1 in 4, and 100 actions cost about 25 on average.
        // The result is random and ranges from 0 to actions.
        int effectiveDamage = 0;
        for (int i = 0; i < actions; i++) {
            // Each action deals damage with a chance of 1 in (level + 1)
            if (ThreadLocalRandom.current().nextInt(unbreakingLevel + 1) == 0) {
                effectiveDamage++;
            }
        }
        return effectiveDamage;
    }

    // Core logic: instant or sequential break
    /** Instantly breaks all logs and leaves using a copy of the tool */
    public void instantBreakBlocks(
        ItemStack toolUsed,
        List<Block> logs,
        List<Block> leaves
    ) {
        // Drops for every block are computed from one copy of the tool, so all blocks see the same
        // enchantments. The true argument plays the break effect.
        ItemStack toolClone = toolUsed.clone();

        // The tag filter skips blocks that are no longer logs, for example ones broken since they
        // were collected.
        logs.stream()
            .filter(log -> Tag.LOGS.isTagged(log.getType()))
            .forEach(log -> log.breakNaturally(toolClone, true));

        leaves
            .stream()
            .filter(leaf -> Tag.LEAVES.isTagged(leaf.getType()))
            .forEach(leaf -> leaf.breakNaturally(toolClone, true));
    }

    /** Starts a sequential (scheduler-driven) break for logs, then leaves */
    public void startSequentialBreak(
        Player player,
        ItemStack toolUsed,
        List<Block> logs,
        List<Block> leaves
    ) {
        UUID playerUUID = player.getUniqueId();
        // The id is drawn before the conflict check, so a refused start still uses one up.
        int sequenceId = sequenceIdCounter.incrementAndGet();
        // Logs and leaves are reserved and released together as one list.
        List<Block> allBlocks = new ArrayList<>(logs);
        allBlocks.addAll(leaves);
        // Pre-flight conflict check to avoid double-processing race
        if (hasBlockConflicts(allBlocks)) {
            return; // Abort start; blocks are already being processed
        }

        // In instant mode the blocks stay reserved only while they break inside this call, and no
        // task is registered.
        if (configInstantBreak) {
            reserveBlocks(allBlocks, sequenceId);
            instantBreakBlocks(toolUsed, logs, leaves);
            releaseBlocks(allBlocks, sequenceId);
            return;
        }

        reserveBlocks(allBlocks, sequenceId);
        // The copy is taken now, so every later batch breaks blocks with the tool as it was when
        // the run began.
        ItemStack toolCloneForBreaking = toolUsed.clone();

        Queue<Block> logQueue = new LinkedList<>(logs);
        Queue<Block> leafQueue = new LinkedList<>(leaves);

        // Example: a log delay of 2 gives a batch size of 2, and with the countdown below the run
        // breaks 2 logs every 3 ticks. A delay of 0 breaks 8 logs each tick.
        int logBatchSize = calculateOptimalBatchSize(configLogBreakDelayTicks);
        int leafBatchSize = calculateOptimalBatchSize(
            configLeafBreakDelayTicks
        );

        // The timer runs every tick with no initial delay. Pacing comes from ticksUntilNextBreak,
        // not from the timer period.
        BukkitTask task = Bukkit.getScheduler()
            .runTaskTimer(
                this,
                new Runnable() {
                    // Counts the ticks to skip before the next batch. Setting it to d after a
                    // batch makes the next batch run d + 1 ticks later.
                    private int ticksUntilNextBreak = 0;
                    // Stays true until the log queue empties, so leaves are only broken after
                    // every log.
                    private boolean processingLogs = true;

                    @Override
                    public void run() {
                        // Bail out if the player left
                        if (!player.isOnline()) {
                            // Releases the reservations and cancels this task, so nothing more is
                            // broken for a player who has left.
                            finishSequence(playerUUID, sequenceId, allBlocks);
                            return;
                        }

                        if (ticksUntilNextBreak > 0) {
                            ticksUntilNextBreak--;
                            return;
                        }

                        if (
                            processingLogs &&
                            !logQueue.isEmpty()
                        ) {
                            processBlockBatch(
                                logQueue,
                                toolCloneForBreaking,
                                logBatchSize,
                                Tag.LOGS::isTagged
                            );
                            if (logQueue.isEmpty()) {
                                processingLogs = false;
                                // After the last log batch, the wait before the first leaf batch
                                // uses the leaf delay.
                                ticksUntilNextBreak = Math.max(
                                    0,
                                    configLeafBreakDelayTicks
                                );
                            } else {
                                ticksUntilNextBreak =
                                    configLogBreakDelayTicks;
                            }
                        } else if (
                            !leafQueue.isEmpty()
                        ) {
                            processBlockBatch(
                                leafQueue,
                                toolCloneForBreaking,
                                leafBatchSize,
                                Tag.LEAVES::isTagged
                            );
                            if (leafQueue.isEmpty()) {
                                // The last leaf batch ends the run in the same tick instead of
                                // waiting for another tick.
                                finishSequence(
                                    playerUUID,
                                    sequenceId,
                                    allBlocks
                                );
                                return;
                            }
                            ticksUntilNextBreak =
                                configLeafBreakDelayTicks;
                        } else {
                            // Reached when both queues are empty, for example in a run that had
                            // logs but no leaves, or neither.
                            finishSequence(
                                playerUUID,
                                sequenceId,
                                allBlocks
                            );
                        }
                    }
                },
                0L,
                1L
            );
        // The task is registered after scheduling. finishSequence and cancelAllBreakSequences look
        // it up here by player and sequence id to cancel it.
        activeBreakSequences
            .computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>())
            .put(sequenceId, task);
    }

    /** Break up to batchSize valid blocks from the queue using the provided type check. */
    private void processBlockBatch(
        Queue<Block> queue,
        ItemStack tool,
        int batchSize,
        Predicate<Material> typeCheck
    ) {
        // A polled block uses up a batch slot even when it fails the type check, so a batch may
        // break fewer than batchSize blocks.
        for (
            int processed = 0;
            !queue.isEmpty() && processed < batchSize;
            processed++
        ) {
            Block block = queue.poll();
            // The type check skips blocks that changed since they were collected, such as ones a
            // player broke by hand.
            if (block != null && typeCheck.test(block.getType())) {
                block.breakNaturally(tool, true);
            }
        }
    }

    /** Small lookup for batch sizes based on delay settings */
    private int calculateOptimalBatchSize(int delayTicks) {
        // Shorter delays get larger batches: a delay of 0 gives 8, 1 gives 4, 2 or 3 give 2, and
        // anything higher gives 1.
        if (delayTicks == 0) return 8;
        if (delayTicks == 1) return 4;
        if (delayTicks <= 3) return 2;
        return 1;
    }

    // Sequence completion and cleanup
    private void finishSequence(
        UUID playerUUID,
        int sequenceId,
        List<Block> blocks
    ) {
        // The release comes first and touches only blocks still tagged with this sequenceId.
        releaseBlocks(blocks, sequenceId);
        Map<Integer, BukkitTask> playerTasks = activeBreakSequences.get(
            playerUUID
        );
        if (playerTasks != null) {
            BukkitTask task = playerTasks.remove(sequenceId);
            // This is called from inside the task's own run, so cancel stops the timer from
            // running it again. The check avoids cancelling a task twice.
            if (task != null && !task.isCancelled()) {
                task.cancel();
            }
            // The player's inner map is dropped once it is empty, which keeps isPlayerChopping
            // accurate.
            if (playerTasks.isEmpty()) {
                activeBreakSequences.remove(playerUUID);
            }
        }
    }

    private void cancelAllBreakSequences(UUID playerUUID) {
        // The player's map is taken out whole. Its keys are the sequence ids of this player's
        // scheduled runs.
        Map<Integer, BukkitTask> tasks = activeBreakSequences.remove(
            playerUUID
        );
        if (tasks != null) {
            // Releases every reservation whose id belongs to one of the player's scheduled runs.
            // Instant-mode ids are not keys here, but their blocks were already released in the
            // call that reserved them.
            blocksBeingProcessed
                .entrySet()
                .removeIf(entry -> tasks.containsKey(entry.getValue()));
            tasks
                .values()
                .forEach(task -> {
                    if (task != null && !task.isCancelled()) {
                        task.cancel();
                    }
                });
        }
    }
}
