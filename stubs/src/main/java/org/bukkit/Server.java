package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in of the server API: the server a plug-in runs in. */
public interface Server {
    Logger getLogger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** The online player of that name, or null. */
    Player getPlayer(String name);

    Collection<? extends Player> getOnlinePlayers();
}
