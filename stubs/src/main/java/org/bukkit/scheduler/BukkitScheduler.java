package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in of the server API: runs a plug-in's tasks on the main thread or off it. */
public interface BukkitScheduler {
    void runTaskAsynchronously(JavaPlugin plugin, Runnable task);

    /** Runs the task on the main thread, at its next turn. */
    void runTask(JavaPlugin plugin, Runnable task);
}
