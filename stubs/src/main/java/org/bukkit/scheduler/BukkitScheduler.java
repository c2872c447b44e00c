// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in uses, written from its calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's thread, which ticks 20 times a second. */
public interface BukkitScheduler {
    /** On the next tick. */
    void runTask(Plugin plugin, Runnable task);

    /**
     * Bukkit's scheduler returns a BukkitTask; these methods return nothing.
     */
    void runTaskLater(Plugin plugin, Runnable task, long delayTicks);
}
