// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in uses, written from its calls.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Which plug-in listens on, and may send on, which channel. */
public class Messenger {
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {}

    private record Outgoing(Plugin plugin, String channel) {}

    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();
    private final Set<Outgoing> outgoing = ConcurrentHashMap.newKeySet();

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // Channel names are not checked here, while Bukkit rejects malformed or overlong ones.
        incoming.add(new Incoming(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        incoming.removeIf(i -> i.plugin() == plugin && i.channel().equals(channel));
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(new Outgoing(plugin, channel));
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(new Outgoing(plugin, channel));
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(new Outgoing(plugin, channel));
    }

    /** Hands a message that came in through the player to every listener of its channel. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Incoming i : incoming) {
            if (i.channel().equals(channel)) i.listener().onPluginMessageReceived(channel, source, message.clone());
        }
    }
}
