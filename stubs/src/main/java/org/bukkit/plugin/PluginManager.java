// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in uses, written from its calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** The listener's @EventHandler methods receive the events of their parameter's type from now on. */
    void registerEvents(Listener listener, Plugin plugin);
}
