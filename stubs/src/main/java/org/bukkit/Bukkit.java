package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

/** Stand-in of the server API: static access to the running server. */
public final class Bukkit {
    private static Server server;

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}
