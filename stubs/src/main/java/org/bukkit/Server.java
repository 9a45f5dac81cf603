// Stand-in for the Paper server, which no registry here serves: it loads the plug-in from
// plugin.yml, holds players, fires their block breaks and quits, runs commands and ticks.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private JavaPlugin plugin;

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    /** Loads the plug-in that plugin.yml on the class path names, with its commands and permissions, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of()))
            .forEach((label, info) -> commands.put(label, new PluginCommand(String.valueOf(info.get("usage")))));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
            .forEach((permission, info) -> permissionDefaults.put(permission, String.valueOf(info.get("default"))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        plugin.onEnable();
        return plugin;
    }

    public String getPermissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    /** Null for a command that plugin.yml does not declare. */
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Player join() {
        Player player = new Player(this);
        players.put(player.getUniqueId(), player);
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.setOnline(false);
    }

    /** Fires the break event and, unless it is cancelled, breaks the block; false when cancelled. */
    public boolean breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        if (event.isDropItems()) {
            block.breakNaturally(player.getInventory().getItemInMainHand(), true);
        } else {
            block.setType(Material.AIR);
        }
        return true;
    }

    /** Runs a command line such as "sl reload"; false for an unknown command or a wrong use. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0]);
        // The executor's false result is passed on here; Bukkit's command map returns true for any
        // known command once it has run, whatever the executor returned.
        return command != null && command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Completes the last word of a line such as "sl re". */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public void shutdown() {
        // This stub only calls onDisable, whereas a real server disabling a plug-in also cancels
        // its scheduled tasks and unregisters its listeners.
        plugin.onDisable();
    }

    /** The start: a survival player fells a small oak with an iron axe, then runs /sl, then the console does. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(Files.createTempDirectory("plugins").toFile());
        server.loadPlugin();
        World world = new World();
        for (int x = -2; x <= 2; x++) {
            for (int y = 3; y <= 5; y++) {
                for (int z = -2; z <= 2; z++) {
                    world.setType(x, y, z, Material.OAK_LEAVES);
                }
            }
        }
        for (int y = 0; y < 5; y++) {
            world.setType(0, y, 0, Material.OAK_LOG);
        }
        System.out.printf("Tree: %d logs, %d leaves%n", world.count(Material.OAK_LOG), world.count(Material.OAK_LEAVES));

        Player player = server.join();
        player.getInventory().setItemInMainHand(new ItemStack(Material.IRON_AXE));
        server.breakBlock(player, world.getBlockAt(0, 0, 0));
        int ticks = 0;
        while (!server.getScheduler().getPendingTasks().isEmpty()) {
            server.tick(1);
            ticks++;
        }
        Map<Material, Integer> drops = new TreeMap<>();
        world.getDrops().forEach(drop -> drops.merge(drop, 1, Integer::sum));
        System.out.printf("After %d ticks: %d logs, %d leaves left; drops %s; axe damage %d%n", ticks,
            world.count(Material.OAK_LOG), world.count(Material.OAK_LEAVES), drops,
            ((Damageable) player.getInventory().getItemInMainHand().getItemMeta()).getDamage());

        server.dispatchCommand(player, "sl");
        server.dispatchCommand(server.getConsoleSender(), "sl");
        System.out.println("/sl as the player: " + player.getMessages());
        System.out.println("/sl as the console: " + server.getConsoleSender().getMessages());
        server.shutdown();
    }
}
