/*
 * Exercises the plug-in end to end: each test may write config lines, builds a server over a fresh
 * temporary plugins folder, loads the plug-in from plugin.yml and joins a survival player holding
 * an iron axe. Trees are grown in one in-memory world, then the test breaks blocks, runs commands
 * and advances ticks before counting what still stands. A cancelled break, where breakBlock
 * returns false, means the plug-in took the tree over; its blocks then vanish only as ticks run,
 * unless instant-break is set.
 */
package brisania.simplelumber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in through the stand-in server, as a real server would. */
class SimpleLumberTest {
    @TempDir
    File plugins;

    /**
     * Kept across a second start call, so trees grown before a restart still stand; only the Block
     * passed to the server ties a break to this world.
     */
    private final World world = new World();
    private Server server;
    private SimpleLumber plugin;
    private Player player;

    /** Starts a server; config lines, if given, are written to config.yml first. */
    private void start(String... config) throws Exception {
        // Written before the server exists, so onEnable reads these lines.
        if (config.length > 0) {
            new File(plugins, "SimpleLumber").mkdirs();
            Files.write(plugins.toPath().resolve("SimpleLumber/config.yml"), List.of(config));
        }
        server = new Server(plugins);
        plugin = (SimpleLumber) server.loadPlugin();
        player = join(Material.IRON_AXE);
    }

    private Player join(Material inHand) {
        Player joined = server.join();
        joined.getInventory().setItemInMainHand(new ItemStack(inHand));
        return joined;
    }

    /** Grows an oak trunk at (x, 0, 0) under three 5x5 layers of leaves, and returns its bottom log. */
    private Block tree(int x, int height) {
        // Leaves fill y = height-2..height over a 5x5 square, and the trunk set afterwards
        // overwrites two of them, so tree(x, 5) gives 75 - 2 = 73 leaves and 5 logs, 78 blocks in
        // all.
        for (int dx = -2; dx <= 2; dx++) {
            for (int y = height - 2; y <= height; y++) {
                for (int z = -2; z <= 2; z++) {
                    world.setType(x + dx, y, z, Material.OAK_LEAVES);
                }
            }
        }
        for (int y = 0; y < height; y++) {
            world.setType(x, y, 0, Material.OAK_LOG);
        }
        return world.getBlockAt(x, 0, 0);
    }

    private long logs() {
        return world.count(Material.OAK_LOG);
    }

    private long leaves() {
        return world.count(Material.OAK_LEAVES);
    }

    private int damage(Player holder) {
        return ((Damageable) holder.getInventory().getItemInMainHand().getItemMeta()).getDamage();
    }

    private void setDamage(Player holder, int damage) {
        ItemStack axe = holder.getInventory().getItemInMainHand();
        Damageable meta = (Damageable) axe.getItemMeta();
        // In Bukkit getItemMeta gives a copy, so the change takes effect only once setItemMeta
        // writes it back.
        meta.setDamage(damage);
        axe.setItemMeta(meta);
    }

    private static String lastMessage(CommandSender sender) {
        // Throws an index error when the sender has received no message.
        return sender.getMessages().get(sender.getMessages().size() - 1);
    }

    /** The server breaks the block alone, and nothing more falls afterwards. */
    private void assertBreaksAlone(Player breaker, Block block) {
        long before = logs() + leaves();
        // True means the break was not cancelled and was left to the server; the twenty ticks give
        // any fell time to show, and exactly one block must be gone.
        assertTrue(server.breakBlock(breaker, block));
        server.tick(20);
        assertEquals(before - 1, logs() + leaves());
    }

    @Test
    void enableWritesTheDefaultConfigAndDisableStopsRunningFells() throws Exception {
        start();
        assertTrue(new File(plugins, "SimpleLumber/config.yml").isFile());
        assertFalse(server.breakBlock(player, tree(0, 5)));
        // The server here only calls onDisable, so a tree still whole twenty ticks later shows the
        // plug-in ends its own pending fell.
        server.shutdown();
        server.tick(20);
        assertEquals(5, logs());
        assertEquals(73, leaves());
    }

    @Test
    void fellBreaksLogsThenLeavesAndWearsTheAxeOncePerLog() throws Exception {
        start();
        assertFalse(server.breakBlock(player, tree(0, 5)));
        assertEquals(5, logs());
        // One tick clears all five logs while every leaf remains; the leaves go within ten more.
        // 78 drops are 5 logs plus 73 leaves, and damage 5 is one point per log.
        server.tick(1);
        assertEquals(0, logs());
        assertEquals(73, leaves());
        server.tick(10);
        assertEquals(0, leaves());
        assertEquals(78, world.getDrops().size());
        assertEquals(5, damage(player));
    }

    @Test
    void instantBreakFellsTheTreeInTheSameTick() throws Exception {
        start("instant-break: true");
        assertFalse(server.breakBlock(player, tree(0, 5)));
        // No tick is run, so the whole tree went during the break call itself.
        assertEquals(0, logs() + leaves());
        assertEquals(5, damage(player));
    }

    @Test
    void slSwitchesFellingPerPlayer() throws Exception {
        start();
        // The first /sl switches from the default, enabled, to disabled.
        assertTrue(server.dispatchCommand(player, "sl"));
        assertEquals(List.of("Simple Lumber disabled."), player.getMessages());
        assertBreaksAlone(player, tree(0, 5));
        server.dispatchCommand(player, "sl toggle");
        assertEquals("Simple Lumber enabled.", lastMessage(player));
        // After re-enabling, breaking one of the four remaining logs starts a fell again.
        assertFalse(server.breakBlock(player, world.getBlockAt(0, 1, 0)));

        server.dispatchCommand(server.getConsoleSender(), "sl");
        assertEquals("This command can only be run by a player.", lastMessage(server.getConsoleSender()));

        Player denied = join(Material.IRON_AXE);
        denied.setPermission("simplelumber.use", false);
        server.dispatchCommand(denied, "sl");
        assertEquals("You do not have permission to use this command.", lastMessage(denied));
        // A player refused the command keeps the enabled state.
        assertTrue(plugin.isPlayerEnabled(denied.getUniqueId()));
    }

    @Test
    void slReloadAppliesTheEditedConfig() throws Exception {
        start();
        Path config = plugins.toPath().resolve("SimpleLumber/config.yml");
        // Edits the disabled message so the reload can be seen; the colour tag drops out of the
        // plain text, which gives "Felling off.".
        Files.writeString(config, Files.readString(config).replace("Simple Lumber <red>disabled", "Felling <red>off"));
        server.dispatchCommand(player, "sl reload");
        // The player is not op and is refused reload, so only the console reload below applies the
        // edit.
        assertEquals("You do not have permission to use this command.", lastMessage(player));
        assertTrue(server.dispatchCommand(server.getConsoleSender(), "sl reload"));
        assertEquals("SimpleLumber configuration reloaded.", lastMessage(server.getConsoleSender()));
        server.dispatchCommand(player, "sl");
        assertEquals("Felling off.", lastMessage(player));

        // An unknown sub-command returns false, so the plugin.yml usage is sent with <command>
        // replaced by sl.
        assertFalse(server.dispatchCommand(player, "sl what"));
        assertEquals("/sl [toggle|reload]", lastMessage(player));
    }

    @Test
    void tabCompletionOffersTheSubCommandsTheSenderMayUse() throws Exception {
        start();
        // The player is not op and may not reload, and "re" is not a prefix of toggle.
        assertEquals(List.of(), server.tabComplete(player, "sl re"));
        assertEquals(List.of("toggle"), server.tabComplete(player, "sl "));
        // The console holds every permission but is not a player, so toggle is left out.
        assertEquals(List.of("reload"), server.tabComplete(server.getConsoleSender(), "sl "));
        player.setOp(true);
        assertEquals(List.of("reload"), server.tabComplete(player, "sl re"));
        // The trailing space adds a second, empty argument, and only the first argument is
        // completed.
        assertEquals(List.of(), server.tabComplete(player, "sl reload "));
    }

    @Test
    void quitStopsTheFellReleasesItsBlocksAndResetsTheToggle() throws Exception {
        start();
        // Felling is switched off before quitting, so the check below shows that the quit reset
        // the toggle to enabled.
        assertFalse(server.breakBlock(player, tree(0, 5)));
        server.dispatchCommand(player, "sl");
        server.quit(player);
        assertTrue(plugin.isPlayerEnabled(player.getUniqueId()));
        server.tick(20);
        // No log broke after the quit, so the pending fell was stopped.
        assertEquals(5, logs());

        // A new player's break on the same base log fells the whole tree, so the quit released the
        // blocks of the old fell.
        assertFalse(server.breakBlock(join(Material.IRON_AXE), world.getBlockAt(0, 0, 0)));
        server.tick(20);
        assertEquals(0, logs() + leaves());
    }

    @Test
    void breaksStayVanillaWhenAGuardFails() throws Exception {
        start();
        tree(0, 5);
        // (1, 3, 0) is a leaf beside the trunk, and breaking a leaf starts no fell.
        assertBreaksAlone(player, world.getBlockAt(1, 3, 0));

        player.setGameMode(GameMode.CREATIVE);
        assertBreaksAlone(player, tree(10, 5));
        player.setGameMode(GameMode.SURVIVAL);

        player.setSneaking(true);
        assertBreaksAlone(player, tree(20, 5));
        player.setSneaking(false);

        // A stick is not an axe, and tree(40, 1) has a single log.
        assertBreaksAlone(join(Material.STICK), tree(30, 5));
        assertBreaksAlone(player, tree(40, 1));

        // Two logs with no leaves at all.
        world.setType(50, 0, 0, Material.OAK_LOG);
        world.setType(50, 1, 0, Material.OAK_LOG);
        assertBreaksAlone(player, world.getBlockAt(50, 0, 0));

        Player denied = join(Material.IRON_AXE);
        denied.setPermission("simplelumber.use", false);
        assertBreaksAlone(denied, tree(60, 5));
    }

    @Test
    void maxBlocksCapsLogsAndLeavesTogether() throws Exception {
        // Ten blocks cover five logs and five leaves, logs first, leaving 0 logs and 73 - 5 = 68
        // leaves.
        start("max-blocks-to-break: 10");
        server.breakBlock(player, tree(0, 5));
        server.tick(20);
        assertEquals(0, logs());
        assertEquals(73 - 5, leaves());
    }

    @Test
    void aLogOfAnotherTypeBesideTheTrunkStaysStanding() throws Exception {
        start();
        // Touches the trunk at y = 1 but is of another log type, so the fell passes it by.
        world.setType(1, 1, 0, Material.BIRCH_LOG);
        server.breakBlock(player, tree(0, 5));
        server.tick(20);
        assertEquals(0, logs());
        assertEquals(Material.BIRCH_LOG, world.getType(1, 1, 0));
    }

    @Test
    void aSecondBreakOnATreeBeingFelledStartsNothingNew() throws Exception {
        start();
        assertFalse(server.breakBlock(player, tree(0, 5)));
        Player other = join(Material.IRON_AXE);
        // Before any tick the first fell is still pending; this break is not cancelled, and the
        // second axe takes no wear.
        assertTrue(server.breakBlock(other, world.getBlockAt(0, 4, 0)));
        assertEquals(0, damage(other));
    }

    @Test
    void aLogDelayOfTwoBreaksTwoLogsEveryThreeTicks() throws Exception {
        start("log-break-delay-ticks: 2");
        server.breakBlock(player, tree(0, 5));
        server.tick(1);
        // With delay 2 the first tick breaks two logs (5 to 3), the next two ticks break none, and
        // the fourth breaks two more (3 to 1).
        assertEquals(3, logs());
        server.tick(2);
        assertEquals(3, logs());
        server.tick(1);
        assertEquals(1, logs());
    }

    @Test
    void axeWearFollowsTheConfigAndUnbreaking() throws Exception {
        start();
        setDamage(player, 245);
        // An iron axe holds 250 uses, so at damage 245 it has 5 left against a 5-log tree, and the
        // break stays plain.
        assertBreaksAlone(player, tree(0, 5));
        assertEquals(245, damage(player));

        ItemStack axe = player.getInventory().getItemInMainHand();
        var meta = axe.getItemMeta();
        // Unbreaking at level 100 skips most wear points, so damage stays under 5.
        meta.addEnchant(Enchantment.UNBREAKING, 100, true);
        axe.setItemMeta(meta);
        setDamage(player, 0);
        assertFalse(server.breakBlock(player, tree(10, 5)));
        assertTrue(damage(player) < 5);

        // A second start builds a new server, plug-in and player, while the world and its earlier
        // trees remain.
        start("damage-axe-per-log: false");
        // One use from breaking, yet with wear switched off the tree still fells and damage stays
        // at 249.
        setDamage(player, 249);
        assertFalse(server.breakBlock(player, tree(20, 5)));
        assertEquals(249, damage(player));
    }
}
