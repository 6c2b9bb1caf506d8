package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in of the server API: a player comes online. */
public class PlayerJoinEvent {
    private final Player player;

    public PlayerJoinEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
