/*
 * Exchanges rank syncs with the other end of a plugin channel and turns them into permissions for
 * online players. On enable it reads the config once into the fields, registers both channel
 * directions and the join and quit listener, and schedules a delayed request for each player
 * already online. A join also schedules a request. An incoming sync is checked for header, type
 * and the shared secret, and its permission nodes are then handed to the PermissionApplier on the
 * main thread. Quitting and disabling clear what was applied.
 */
package de.branotor.progressionranks;

import de.branotor.progressionranks.perm.PermissionApplier;
import de.branotor.progressionranks.pm.RanksProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main extends JavaPlugin implements Listener {

    private PermissionApplier perms;
    /**
     * Sent with every request and compared with the secret at the end of every sync; while it is
     * blank, requests still go out but no sync is applied.
     */
    private String secret;
    /**
     * Delay in server ticks before a request is sent; the default 20 is one second at 20 ticks per
     * second, and negative config values become 0.
     */
    private int requestDelayTicks;
    private boolean debug;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        this.secret = getConfig().getString("secret", "");
        this.requestDelayTicks = Math.max(0, getConfig().getInt("request-delay-ticks", 20));
        boolean ignoreStar = getConfig().getBoolean("ignore-wildcard-star", true);
        this.debug = getConfig().getBoolean("debug", false);

        this.perms = new PermissionApplier(this, ignoreStar);

        if (secret == null || secret.isBlank()) {
            getLogger().warning("No secret configured; rank syncs will be ignored until 'secret' is set.");
        }

        // Both directions are registered before the requests below are scheduled, so the delayed
        // sends find the outgoing channel registered.
        getServer().getMessenger().registerIncomingPluginChannel(this, RanksProtocol.CHANNEL, this::onPluginMessage);
        getServer().getMessenger().registerOutgoingPluginChannel(this, RanksProtocol.CHANNEL);

        getServer().getPluginManager().registerEvents(this, this);

        // Players who are already online when the plugin enables, such as after a reload, get no
        // join event, so they are requested here.
        for (Player p : Bukkit.getOnlinePlayers()) {
            scheduleRequest(p);
        }

        getLogger().info("[ProgressionRanks] enabled.");
    }

    @Override
    public void onDisable() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            perms.clear(p);
        }
        getServer().getMessenger().unregisterIncomingPluginChannel(this, RanksProtocol.CHANNEL);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this, RanksProtocol.CHANNEL);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        scheduleRequest(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        perms.clear(e.getPlayer());
    }

    /**
     * The Player object is captured for the delayed task, so sendRequest checks again that the
     * player is still online.
     */
    private void scheduleRequest(Player p) {
        if (p == null) return;
        Bukkit.getScheduler().runTaskLater(this, () -> sendRequest(p), requestDelayTicks);
    }

    /**
     * Layout: magic and protocol byte, TYPE_REQUEST, the UUID as two longs, then the secret.
     * Failures are logged only in debug mode, so otherwise a lost request leaves no trace.
     */
    private void sendRequest(Player p) {
        if (p == null || !p.isOnline()) return;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            RanksProtocol.writeHeader(out);
            out.writeByte(RanksProtocol.TYPE_REQUEST);
            RanksProtocol.writeUuid(out, p.getUniqueId());
            out.writeUTF(secret == null ? "" : secret);
            out.flush();
            p.sendPluginMessage(this, RanksProtocol.CHANNEL, baos.toByteArray());

            if (debug) getLogger().info("Requested rank sync for " + p.getName());
        } catch (Exception ex) {
            if (debug) getLogger().warning("Could not send rank request: " + ex.getMessage());
        }
    }

    /**
     * Reads, in order, the header, type, UUID, rank, prefix, suffix, weight, node count, nodes and
     * secret. A wrong magic, protocol or type drops the message silently, and a truncated payload
     * throws an EOFException that ends in the catch below.
     */
    private void onPluginMessage(String channel, Player receiver, byte[] data) {
        if (!RanksProtocol.CHANNEL.equals(channel)) return;
        if (data == null || data.length == 0) return;

        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            String magic = in.readUTF();
            if (!RanksProtocol.MAGIC.equals(magic)) return;

            byte proto = in.readByte();
            if (proto != RanksProtocol.PROTOCOL) return;

            byte type = in.readByte();
            if (type != RanksProtocol.TYPE_SYNC) return;

            long msb = in.readLong();
            long lsb = in.readLong();
            UUID uuid = new UUID(msb, lsb);

            String rank = in.readUTF();
            // prefix and suffix are part of the message but not used here
            in.readUTF();
            in.readUTF();
            int weight = in.readInt();

            int count = in.readInt();
            // Caps the starting capacity at the payload length, because each node takes at least
            // two bytes. A count of 1,000,000 in a 200-byte message gives capacity 200, and the
            // reads fail before many nodes are added. A negative count gives 0 and an empty loop.
            List<String> nodes = new ArrayList<>(Math.max(0, Math.min(count, data.length)));
            for (int i = 0; i < count; i++) nodes.add(in.readUTF());

            String receivedSecret = in.readUTF();
            // The secret is the last field, so it can only be checked once the whole message has
            // been read.
            if (secret == null || secret.isBlank()) {
                if (debug) getLogger().warning("No secret configured. Ignoring sync.");
                return;
            }
            // Compares the UTF-8 bytes of both strings with MessageDigest.isEqual; arrays of
            // different lengths count as a mismatch.
            if (!MessageDigest.isEqual(secret.getBytes(StandardCharsets.UTF_8),
                    receivedSecret.getBytes(StandardCharsets.UTF_8))) {
                if (debug) getLogger().warning("Secret mismatch. Ignoring sync.");
                return;
            }

            // The target is taken from the UUID in the payload, not from the receiving player, so
            // a sync can address any online player.
            Player target = Bukkit.getPlayer(uuid);
            if (target == null) return;

            // Changing permissions is queued onto the main thread. updateCommands resends the
            // command list, so the client's completions follow the new permissions.
            Bukkit.getScheduler().runTask(this, () -> {
                perms.apply(target, nodes);
                target.updateCommands();
            });

            if (debug) {
                getLogger().info("Applied rank sync: " + target.getName() + " rank=" + rank + " weight=" + weight);
            }
        } catch (Exception e) {
            if (debug) getLogger().warning("Could not read rank sync: " + e.getMessage());
        }
    }
}
