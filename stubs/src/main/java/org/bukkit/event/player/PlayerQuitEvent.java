package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in of the server API: a player goes offline. */
public class PlayerQuitEvent {
    private final Player player;

    public PlayerQuitEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
