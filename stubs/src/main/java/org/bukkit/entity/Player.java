// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in uses, written from its calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public interface Player {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    /** Sends to the proxy through this player's connection, on a channel the plug-in registered as outgoing. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);

    /** Sends the player's client the commands it may now use. */
    void updateCommands();

    /** A new, empty attachment whose permissions this player has until it is removed. */
    PermissionAttachment addAttachment(Plugin plugin);

    void removeAttachment(PermissionAttachment attachment);

    boolean isOp();

    void setOp(boolean value);

    void recalculatePermissions();
}
