/*
 * Velocity proxy plugin that keeps ranks and per-user permission nodes and resolves them into an
 * effective rank, prefix, suffix, weight and permission list. It pushes that result over a plugin
 * message channel to the backend server a player is on, both when the player connects and when a
 * backend asks. Settings come from config.properties and data from ranks.yml and users.yml, loaded
 * on init and on reload. Resolved results are cached per UUID; each mutation, save or reload drops
 * the affected entries or all of them, so the next lookup or sync recomputes. A backend request
 * carries a UUID and the shared secret, and it is answered only when the secret matches or none is
 * configured.
 */
package de.branotor.progressionranks.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyReloadEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import de.branotor.progressionranks.velocity.command.PranksCommand;
import de.branotor.progressionranks.velocity.config.YamlStore;
import de.branotor.progressionranks.velocity.model.Rank;
import de.branotor.progressionranks.velocity.model.UserData;
import de.branotor.progressionranks.velocity.pm.RanksProtocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

@Plugin(id = "progressionranks", name = "ProgressionRanks", version = "1.0.0", authors = "PluginAuthor")
public final class ProgressionRanksVelocity {
  /**
   * Built from the protocol's channel name, registered on init, and used both to filter incoming
   * messages and to send sync payloads.
   */
  private static final ChannelIdentifier CHANNEL = MinecraftChannelIdentifier.from(RanksProtocol.CHANNEL);

  private final ProxyServer proxy;
  private final Logger logger;
  private final Path dataDir;

  /**
   * Raw properties from config.properties; cleared and refilled on each load.
   */
  private final Properties cfg = new Properties();

  /**
   * Shared secret put into every sync payload and checked against requests; a blank value disables
   * the check.
   */
  private String secret = "";
  /**
   * Used when a user has no rank or names a rank that does not exist; replaced from config on each
   * load.
   */
  private String defaultRank = "default";

  /**
   * Optional ingame admins without LuckPerms/permissions plugin.
   * Configure in config.properties:
   * admins=uuid1,uuid2
   */
  private final Set<UUID> adminUuids = ConcurrentHashMap.newKeySet();

  /**
   * Ranks keyed by name; compute and resolveRankPerms look them up by the lower-cased name, so
   * only lower-case keys are ever found.
   */
  private final Map<String, Rank> ranks = new ConcurrentHashMap<>();
  private final Map<UUID, UserData> users = new ConcurrentHashMap<>();

  /**
   * Per-player resolved result; filled by compute and dropped by login, user edits, saves and
   * reload.
   */
  private final Map<UUID, Computed> cache = new ConcurrentHashMap<>();

  @Inject
  public ProgressionRanksVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path dataDir) {
    this.proxy = proxy;
    this.logger = logger;
    this.dataDir = dataDir;
  }

  @Subscribe
  public void onInit(ProxyInitializeEvent e) {
    proxy.getChannelRegistrar().register(CHANNEL);
    // Config and data load before the command is registered, so the command never runs against
    // empty maps.
    loadConfig();
    loadData();
    registerCommands();
    logger.info("[ProgressionRanks] enabled.");
  }

  @Subscribe
  public void onReload(ProxyReloadEvent e) {
    reload();
  }

  @Subscribe
  public void onPostLogin(PostLoginEvent e) {
    // drop the cached values so they get recomputed on join
    cache.remove(e.getPlayer().getUniqueId());
  }

  @Subscribe
  public void onServerConnected(ServerPostConnectEvent e) {
    // also send sync to the server we entered, which is now the player's current server
    sendSync(e.getPlayer());
  }

  @Subscribe
  public void onPluginMessage(PluginMessageEvent e) {
    if (!e.getIdentifier().equals(CHANNEL))
      return;
    // Never passed on: the secret must not reach a client, nor a client's packet the backend.
    e.setResult(PluginMessageEvent.ForwardResult.handled());
    // Only backend servers may ask for a resync; a packet from a client ends here after being
    // marked handled.
    if (!(e.getSource() instanceof ServerConnection))
      return;

    // Layout after the header: one type byte, the UUID as two longs (most, then least significant
    // bits), then the secret as a modified-UTF string.
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.getData()))) {
      if (!RanksProtocol.readAndValidateHeader(in))
        return;
      byte type = in.readByte();
      if (type != RanksProtocol.TYPE_REQUEST)
        return;

      UUID uuid = new UUID(in.readLong(), in.readLong());
      String receivedSecret = in.readUTF();

      // A null or blank configured secret skips the check; otherwise an exact, case-sensitive
      // match is required.
      if (secret != null && !secret.isBlank() && !secret.equals(receivedSecret)) {
        return;
      }

      // Replies only if the player is online; the sync goes to that player's current server, which
      // need not be the server that sent the request.
      proxy.getPlayer(uuid).ifPresent(this::sendSync);
    } catch (Exception ex) {
      // Short or malformed packets end here and are only logged.
      logger.warn("[ProgressionRanks] Could not read request packet", ex);
    }
  }

  private void registerCommands() {
    CommandManager cm = proxy.getCommandManager();
    CommandMeta meta = cm.metaBuilder("pranks").build();
    cm.register(meta, new PranksCommand(this));
  }

  public void reload() {
    loadConfig();
    loadData();
    // The cache is cleared after both maps are replaced, so no entry built from old data survives;
    // sendSync then skips players who are not on a server.
    cache.clear();

    // resync all currently connected players (if they're on a server)
    for (Player p : proxy.getAllPlayers()) {
      sendSync(p);
    }
    logger.info("[ProgressionRanks] reloaded.");
  }

  private void loadConfig() {
    try {
      // Creates the data folder on first start, since the default file is written into it.
      Files.createDirectories(dataDir);
      Path file = dataDir.resolve("config.properties");

      // A starter file is written only when none exists; an existing file is never overwritten.
      if (!Files.exists(file)) {
        String defaults = "# ProgressionRanks (Velocity) config\n" +
            "default-rank=default\n" +
            "secret=change-me\n" +
            "# Optional: allow these UUIDs to run /pranks ingame without a permissions plugin\n" +
            "# admins=123e4567-e89b-12d3-a456-426614174000\n";
        Files.writeString(file, defaults);
      }

      try (InputStream in = Files.newInputStream(file)) {
        // Clearing first drops keys that were removed from the file since the last load.
        cfg.clear();
        cfg.load(in);
      }

      defaultRank = cfg.getProperty("default-rank", "default").trim();
      // The secret is not trimmed, so trailing spaces in the file become part of it.
      secret = cfg.getProperty("secret", "");

      adminUuids.clear();
      String adminsRaw = cfg.getProperty("admins", "").trim();
      if (!adminsRaw.isEmpty()) {
        // Entries may be split by commas, semicolons or whitespace; for example "a, b;c" gives
        // three parts, and a leading separator gives an empty first part that the check below
        // skips.
        for (String part : adminsRaw.split("[,;\\s]+")) {
          String s = part.trim();
          if (s.isEmpty())
            continue;
          try {
            adminUuids.add(UUID.fromString(s));
          } catch (IllegalArgumentException ignored) {
            // ignore invalid uuids
          }
        }
      }
    } catch (Exception ex) {
      // A failure before parsing leaves defaultRank, secret and the admin set with their previous
      // values.
      logger.warn("[ProgressionRanks] Could not load config.properties", ex);
    }
  }

  private void loadData() {
    Path ranksFile = dataDir.resolve("ranks.yml");
    Path usersFile = dataDir.resolve("users.yml");

    // An empty result is replaced by the built-in default ranks, which are then written to
    // ranks.yml.
    Map<String, Rank> loadedRanks = YamlStore.loadRanks(ranksFile, logger);
    if (loadedRanks.isEmpty()) {
      // first run defaults
      loadedRanks = YamlStore.createDefaultRanks();
      YamlStore.saveRanks(ranksFile, loadedRanks, logger);
    }

    Map<UUID, UserData> loadedUsers = YamlStore.loadUsers(usersFile, logger);

    // Both files are read before the shared maps are touched, but clear followed by putAll still
    // leaves a short window in which readers see them empty or partly filled.
    ranks.clear();
    ranks.putAll(loadedRanks);

    users.clear();
    users.putAll(loadedUsers);
  }

  // ===== Admin API =====

  public void saveRanks() {
    // Saves a copy of the map and clears the whole cache, because one rank change can affect every
    // user.
    YamlStore.saveRanks(dataDir.resolve("ranks.yml"), new LinkedHashMap<>(ranks), logger);
    cache.clear();
  }

  public void saveUsers() {
    YamlStore.saveUsers(dataDir.resolve("users.yml"), new LinkedHashMap<>(users), logger);
    cache.clear();
  }

  public void setUserRank(UUID uuid, String rank) {
    if (uuid == null)
      return;
    // Creates an entry for an unknown user; a null or blank rank makes compute fall back to the
    // default rank.
    UserData u = users.computeIfAbsent(uuid, k -> new UserData());
    u.rank = rank;
    cache.remove(uuid);
  }

  public void addUserPerm(UUID uuid, String node) {
    if (uuid == null || node == null || node.isBlank())
      return;
    UserData u = users.computeIfAbsent(uuid, k -> new UserData());
    // Locks the entry because compute iterates this list under the same lock.
    synchronized (u) {
      if (u.permissions == null)
        u.permissions = new ArrayList<>();
      // Duplicates are found case-insensitively, so adding "Foo.Bar" when "foo.bar" is already
      // present does nothing.
      if (u.permissions.stream().noneMatch(x -> x.equalsIgnoreCase(node))) {
        u.permissions.add(node);
      }
    }
    cache.remove(uuid);
  }

  public void removeUserPerm(UUID uuid, String node) {
    if (uuid == null || node == null || node.isBlank())
      return;
    UserData u = users.get(uuid);
    if (u == null || u.permissions == null)
      return;
    synchronized (u) {
      // Removes every case-insensitive match, not just the first.
      u.permissions.removeIf(x -> x.equalsIgnoreCase(node));
    }
    cache.remove(uuid);
  }

  public void sendSync(Player p) {
    if (p == null)
      return;
    Optional<ServerConnection> sc = p.getCurrentServer();
    // Players who are not on a backend get nothing; onServerConnected sends the sync once they
    // arrive.
    if (sc.isEmpty())
      return;
    RegisteredServer server = sc.get().getServer();

    Computed c = compute(p.getUniqueId());
    byte[] payload = RanksProtocol.buildSync(
        p.getUniqueId(),
        c.rank,
        c.prefix,
        c.suffix,
        c.weight,
        c.effectivePermissions,
        secret);
    // An empty payload from buildSync means nothing is sent.
    if (payload.length == 0)
      return;

    server.sendPluginMessage(CHANNEL, payload);
  }

  // ===== Resolution (with inheritance) =====
  private Computed compute(UUID uuid) {
    // A null UUID yields an empty result that is not cached.
    if (uuid == null)
      return new Computed("", "", "", 0, List.of());
    Computed cached = cache.get(uuid);
    if (cached != null)
      return cached;

    UserData u = users.get(uuid);

    // Example: a user with rank "VIP" looks up "vip"; if that rank is missing, the default rank is
    // used and its stored name is reported.
    String rankName = (u != null && u.rank != null && !u.rank.isBlank()) ? u.rank : defaultRank;
    Rank r = ranks.get(rankName.toLowerCase(Locale.ROOT));
    if (r == null) {
      // fallback to default rank name if the user's rank doesn't exist
      r = ranks.get(defaultRank.toLowerCase(Locale.ROOT));
      // If the default rank is missing too, the original name is kept and prefix, suffix and
      // weight stay empty or zero.
      rankName = (r != null) ? r.name : rankName;
    }

    String prefix = r != null ? safe(r.prefix) : "";
    String suffix = r != null ? safe(r.suffix) : "";
    int weight = r != null ? r.weight : 0;

    LinkedHashMap<String, Boolean> nodes = new LinkedHashMap<>();
    // Rank nodes go in first and user nodes after, so a user entry overrides the same node coming
    // from any rank.
    resolveRankPerms(rankName, nodes, new HashSet<>());

    if (u != null && u.permissions != null) {
      synchronized (u) {
        for (String node : u.permissions) {
          applyNode(nodes, node);
        }
      }
    }

    List<String> effective = new ArrayList<>(nodes.size());
    for (var e : nodes.entrySet()) {
      String node = e.getKey();
      boolean val = e.getValue();
      // Negated nodes are written back with a leading "-"; for example {a=true, b=false} gives [a,
      // -b].
      effective.add(val ? node : "-" + node);
    }

    // Stored as an immutable list, so callers cannot change the cached result.
    Computed computed = new Computed(rankName, prefix, suffix, weight, List.copyOf(effective));
    cache.put(uuid, computed);
    return computed;
  }

  private void resolveRankPerms(String rankKey, LinkedHashMap<String, Boolean> out, Set<String> visiting) {
    if (rankKey == null)
      return;
    String key = rankKey.toLowerCase(Locale.ROOT);
    // visiting holds the ranks on the current inheritance path; meeting one again means a cycle,
    // so that branch stops.
    if (!visiting.add(key))
      return;

    Rank r = ranks.get(key);
    if (r == null) {
      visiting.remove(key);
      return;
    }

    // Parents are applied first and in listed order, so a rank's own nodes override inherited ones
    // and a later parent overrides an earlier one.
    if (r.inherits != null) {
      for (String parent : r.inherits) {
        resolveRankPerms(parent, out, visiting);
      }
    }

    if (r.permissions != null) {
      for (String node : r.permissions) {
        applyNode(out, node);
      }
    }

    // Leaving the path lets the same rank be reached again through another branch, which applies
    // its nodes again.
    visiting.remove(key);
  }

  private void applyNode(LinkedHashMap<String, Boolean> out, String raw) {
    if (raw == null)
      return;
    String s = raw.trim();
    if (s.isEmpty())
      return;

    boolean value = true;
    // A leading "-" or "!" negates, so " ! fly " becomes fly=false; put replaces an earlier value
    // but keeps the node's first position in the map.
    if (s.startsWith("-") || s.startsWith("!")) {
      value = false;
      s = s.substring(1).trim();
    }
    if (s.isEmpty())
      return;

    out.put(s, value);
  }

  private static String safe(String s) {
    return (s == null) ? "" : s;
  }

  // ===== Lookups =====

  public String getRank(UUID uuid) {
    return compute(uuid).rank;
  }

  public String getPrefix(UUID uuid) {
    return compute(uuid).prefix;
  }

  public String getSuffix(UUID uuid) {
    return compute(uuid).suffix;
  }

  public boolean isAdmin(UUID uuid) {
    // Only UUIDs listed under admins in config.properties count.
    return uuid != null && adminUuids.contains(uuid);
  }

  public ProxyServer getProxy() {
    return proxy;
  }

  /**
   * Returns the live map; changes made through it reach compute only after the cache is cleared,
   * for example by saveRanks.
   */
  public Map<String, Rank> getRanks() {
    return ranks;
  }

  public Map<UUID, UserData> getUsers() {
    return users;
  }

  public String getDefaultRank() {
    return defaultRank;
  }

  /**
   * Immutable result of compute, kept in the cache per player.
   */
  private record Computed(String rank, String prefix, String suffix, int weight, List<String> effectivePermissions) {
  }
}
