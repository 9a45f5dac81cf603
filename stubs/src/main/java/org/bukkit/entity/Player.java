// Stand-in for the Paper API (see README.md): only what SimpleLumber calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends CommandSender {
    private final Server server;
    private final UUID uniqueId = UUID.randomUUID();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<Sound> sounds = new ArrayList<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean online = true;
    private boolean op;
    private boolean sneaking;

    public Player(Server server) {
        this.server = server;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** An explicit grant wins; else the plugin.yml default ("true", "false", "op", "not op"; op if undeclared). */
    @Override
    public boolean hasPermission(String name) {
        Boolean granted = permissions.get(name);
        if (granted != null) {
            return granted;
        }
        return switch (server.getPermissionDefault(name)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public void setPermission(String name, boolean value) {
        permissions.put(name, value);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Location getLocation() {
        // A new empty Location on each call, whereas a real player's gives their position.
        return new Location();
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only records the sound; location, volume and pitch are ignored.
        sounds.add(sound);
    }

    /** Host side: every sound played to this player, oldest first. */
    public List<Sound> getSounds() {
        return sounds;
    }
}
