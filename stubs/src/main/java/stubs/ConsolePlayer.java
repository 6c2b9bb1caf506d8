/*
 * Imitates an online Bukkit player whose messages are kept in a list and whose world, place,
 * health, food and game mode are fixed.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/** Stand-in: a player of the console server, in world "world" with full health and food. */
public class ConsolePlayer implements Player {
    /** What the player was sent, oldest first. */
    public final List<String> messages = new ArrayList<>();
    public final ItemStack[] contents = new ItemStack[36];
    public final List<PotionEffect> effects = new ArrayList<>();
    final String name;
    boolean op;
    boolean online;

    ConsolePlayer(String name) {
        this.name = name;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public World getWorld() {
        return () -> "world";
    }

    @Override
    public Location getLocation() {
        // The place is fixed here, unlike Bukkit, where it follows the player.
        return new Location(8.5, 64, -12.25);
    }

    @Override
    public double getHealth() {
        return 20;
    }

    @Override
    public double getMaxHealth() {
        return 20;
    }

    @Override
    public int getFoodLevel() {
        return 20;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public float getExp() {
        return 0;
    }

    @Override
    public PlayerInventory getInventory() {
        return () -> contents;
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return effects;
    }

    @Override
    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }
}
