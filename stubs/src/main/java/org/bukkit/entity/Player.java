/*
 * Declares only a small part of the server's Player interface, which has many more methods.
 */
package org.bukkit.entity;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/** Stand-in of the server API: a player. */
public interface Player extends CommandSender {
    String getName();

    UUID getUniqueId();

    boolean isOp();

    boolean isOnline();

    World getWorld();

    Location getLocation();

    double getHealth();

    double getMaxHealth();

    int getFoodLevel();

    int getLevel();

    float getExp();

    PlayerInventory getInventory();

    Collection<PotionEffect> getActivePotionEffects();

    GameMode getGameMode();
}
