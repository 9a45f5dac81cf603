/*
 * Handles the /sl command: with no argument or "toggle" it flips felling for the calling player
 * through the plug-in's per-player state and reports the new state, "reload" re-reads the
 * configuration, and tab completion offers only the sub-commands the sender has permission for.
 */
package brisania.simplelumber.commands;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import brisania.simplelumber.SimpleLumber;

public class ToggleCommand implements CommandExecutor, TabCompleter {
    private final SimpleLumber plugin;

    public ToggleCommand(SimpleLumber plugin) {
        this.plugin = plugin;
    }

    /**
     * /sl and /sl toggle switch felling for the player; /sl reload re-reads config.yml. Anything
     * else returns false, so the server shows the usage from plugin.yml.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Matching is case-insensitive, so "/sl TOGGLE" also toggles; any other first word,
        // "reload" included, falls through to the checks below.
        if (args.length == 0 || args[0].equalsIgnoreCase("toggle")) {
            // The console has no UUID to key the toggle on, so it only gets the player-only
            // message; returning true keeps the usage text from being sent as well.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(plugin.getMsgPlayerOnly());
                return true;
            }
            if (!player.hasPermission("simplelumber.use")) {
                player.sendMessage(plugin.getMsgNoPermission());
                return true;
            }
            // The returned value is the state after the flip, so true means felling was just
            // switched on.
            boolean enabled = plugin.togglePlayer(player.getUniqueId());
            player.sendMessage(enabled ? plugin.getMsgToggleOn() : plugin.getMsgToggleOff());
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("simplelumber.reload")) {
                sender.sendMessage(plugin.getMsgNoPermission());
                return true;
            }
            plugin.loadConfiguration();
            sender.sendMessage(Component.text("SimpleLumber configuration reloaded.", NamedTextColor.GOLD));
            return true;
        }
        return false;
    }

    /**
     * Completes the first argument with the sub-commands the sender may use. Toggling is for
     * players only.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Only the first argument is completed; "sl reload " splits into two arguments, so nothing
        // is offered.
        if (args.length != 1) return completions;

        String typed = args[0].toLowerCase();
        // With nothing typed yet both names match; typing "re" keeps only reload, if the sender
        // may use it.
        if (sender instanceof Player && sender.hasPermission("simplelumber.use") && "toggle".startsWith(typed)) {
            completions.add("toggle");
        }
        if (sender.hasPermission("simplelumber.reload") && "reload".startsWith(typed)) {
            completions.add("reload");
        }
        return completions;
    }
}
