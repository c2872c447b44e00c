/*
 * Drives the proxy plug-in through a test Proxy that enables it over a temporary data folder, runs
 * its /pranks commands as the console or a player, and keeps every plug-in message the proxy sends
 * to a backend. start builds a fresh proxy and plug-in before each test. A test can call it again
 * to enable over the same folder, so files written in between are read on that second start.
 * Commands return their chat lines joined by newlines. Saved state is checked by reading ranks.yml
 * and users.yml back through YamlStore, and syncs by decoding the newest kept message with
 * Sync.read.
 */
package de.branotor.progressionranks.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyReloadEvent;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import de.branotor.progressionranks.velocity.config.YamlStore;
import de.branotor.progressionranks.velocity.model.Rank;
import de.branotor.progressionranks.velocity.model.UserData;
import de.branotor.progressionranks.velocity.pm.RanksProtocol;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.Proxy;

/** The proxy plug-in as the stand-in proxy starts it, with a backend that keeps what it is sent. */
class ProgressionRanksVelocityTest {
  private static final Logger LOG = LoggerFactory.getLogger("test");
  /**
   * Name-based id for Alice. The tests expect the player the proxy logs in as Alice to carry this
   * id, since users.yml entries and sync messages for that player are looked up under it.
   */
  private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
  /**
   * Printed for a bare pranks and for an unknown subcommand.
   */
  private static final String HELP = "&7/pranks reload\n&7/pranks rank ...\n&7/pranks user ...";

  @TempDir
  Path dir;
  /**
   * Payloads sent toward backends, in sending order, whatever the channel; lastSync decodes the
   * newest.
   */
  private final List<byte[]> sent = new ArrayList<>();
  /**
   * Lines the proxy prints for a command. runAs empties it first, so it holds only that command's
   * output.
   */
  private final List<String> out = new ArrayList<>();
  private Proxy proxy;
  private ProgressionRanksVelocity plugin;

  @BeforeEach
  void start() {
    proxy = new Proxy((channel, data) -> sent.add(data));
    proxy.out = out::add;
    plugin = (ProgressionRanksVelocity) proxy.enable(ProgressionRanksVelocity.class, dir);
  }

  private String run(String line) {
    return runAs(proxy.console, line);
  }

  private String runAs(com.velocitypowered.api.command.CommandSource source, String line) {
    out.clear();
    // Fails the test if the proxy did not handle the line as a registered command.
    assertTrue(proxy.execute(source, line));
    return String.join("\n", out);
  }

  /**
   * Logging in alone is not enough for the sync checks below; they expect a message once the
   * player is connected to a server.
   */
  private Proxy.ProxyPlayer join(String name) {
    Proxy.ProxyPlayer p = proxy.login(name);
    proxy.connect(p);
    return p;
  }

  private Map<String, Rank> savedRanks() {
    return YamlStore.loadRanks(dir.resolve("ranks.yml"), LOG);
  }

  private Sync lastSync() throws IOException {
    // Throws IndexOutOfBoundsException when nothing was sent yet.
    return Sync.read(sent.get(sent.size() - 1));
  }

  @Test
  void firstStartWritesDefaultsAndEveryStartReadsTheFiles() throws IOException {
    String config = Files.readString(dir.resolve("config.properties"));
    assertTrue(config.contains("default-rank=default") && config.contains("secret=change-me") && config.contains("# admins="));
    assertEquals(Set.of("default", "vip", "admin"), savedRanks().keySet());

    // On the second start, default-rank=vip makes every UUID without a users.yml entry resolve to
    // vip, as the random UUID below shows.
    Files.writeString(dir.resolve("config.properties"), "default-rank=vip\nsecret=s\n");
    Files.writeString(dir.resolve("users.yml"), "users:\n  " + ALICE + ":\n    rank: admin\n");
    start();
    assertEquals("vip", plugin.getRank(UUID.randomUUID()));
    assertEquals("admin", plugin.getRank(ALICE));
    assertEquals(HELP, run("pranks"));
  }

  @Test
  void pranksIsForTheConsoleAndListedAdminsOnly() throws IOException {
    Proxy.ProxyPlayer bob = join("Bob");
    Proxy.ProxyPlayer eve = join("Eve");
    Files.writeString(dir.resolve("config.properties"),
        "secret=change-me\nadmins=" + UUID.randomUUID() + " ,\t" + bob.getUniqueId() + ";not-a-uuid\n");
    run("pranks reload");

    assertTrue(runAs(eve, "pranks rank list").contains("Keine Rechte"));
    // The proxy prefixes each line a player receives with its name, so the multiline-mode ^ puts
    // "[Bob] " before every help line.
    assertEquals(HELP.replaceAll("(?m)^", "[Bob] "), runAs(bob, "pranks"));
    assertEquals(HELP, run("pranks nonsense"));
  }

  @Test
  void rankListShowsHighestWeightFirst() {
    // With default moved to 50, the list orders admin 100, default 50, vip 10, highest first.
    run("pranks rank setweight default 50");
    assertEquals("&aRanks:\n&7- &fadmin &7(weight=100)\n&7- &fdefault &7(weight=50)\n&7- &fvip &7(weight=10)",
        run("pranks rank list"));
  }

  @Test
  void rankCreateAndDelete() {
    assertEquals("&aRank erstellt: &fMod", run("pranks rank create Mod"));
    // Names are stored lowercased ("Mod" is saved as mod), so MOD counts as a duplicate. The reply
    // still echoes the name as typed.
    assertEquals("&cRank existiert schon.", run("pranks rank create MOD"));
    assertEquals("&cUnbekannter Rank.", run("pranks rank delete ghost"));
    assertEquals("&aRank gelöscht: &fvip", run("pranks rank delete VIP"));
    assertEquals(Set.of("default", "admin", "mod"), savedRanks().keySet());
  }

  @Test
  void rankPrefixSuffixAndWeight() {
    // Arguments are split at spaces and the prefix words joined with one space, so the double
    // space before x collapses: "&6[VIP] x".
    run("pranks rank setprefix vip &6[VIP]  x");
    run("pranks rank setsuffix vip !");
    // A non-integer is rejected and leaves the weight unchanged until 42 is set.
    assertEquals("&cUngültige Zahl.", run("pranks rank setweight vip 1.5"));
    run("pranks rank setweight vip 42");
    Rank vip = savedRanks().get("vip");
    assertEquals(List.of("&6[VIP] x", "!", 42), List.of(vip.prefix, vip.suffix, vip.weight));
  }

  @Test
  void rankInheritAddAndRemoveOnFirstStart() {
    assertEquals("&aInherit hinzugefügt.", run("pranks rank inherit add admin default"));
    // Removal matches case-insensitively. VIP takes vip out of admin's first-start inherits,
    // leaving only the default just added.
    assertEquals("&aInherit entfernt.", run("pranks rank inherit remove admin VIP"));
    assertEquals(List.of("default"), savedRanks().get("admin").inherits);
  }

  @Test
  void rankPermAddAndRemoveOnFirstStart() {
    assertEquals("&aPermission hinzugefügt.", run("pranks rank perm add vip essentials.home"));
    // After adding home and removing fly, vip's list is just essentials.home, so fly was its only
    // other node on first start.
    assertEquals("&aPermission entfernt.", run("pranks rank perm remove vip essentials.fly"));
    assertEquals(List.of("essentials.home"), savedRanks().get("vip").permissions);
    // A missing node argument answers with the usage line instead of changing anything.
    assertEquals("&7/pranks rank perm add|remove <rank> <node>", run("pranks rank perm add vip"));
  }

  @Test
  void userSetSavesAndSyncsAtOnce() throws IOException {
    assertEquals("&cSpieler muss online sein.", run("pranks user set Alice vip"));
    join("Alice");
    // The player is looked up by name ignoring case, and only while online.
    assertEquals("&aRank gesetzt.", run("pranks user set alice vip"));
    assertEquals("vip", lastSync().rank());
    assertEquals("&7Alice -> &fvip", run("pranks user get Alice"));
    assertEquals("vip", YamlStore.loadUsers(dir.resolve("users.yml"), LOG).get(ALICE).rank);
  }

  @Test
  void userPermSavesAndSyncsAtOnce() throws IOException {
    join("Alice");
    run("pranks user perm add Alice -essentials.spawn");
    assertEquals(List.of("-essentials.spawn"), lastSync().nodes());
    assertEquals(List.of("-essentials.spawn"), YamlStore.loadUsers(dir.resolve("users.yml"), LOG).get(ALICE).permissions);
    // Matching ignores case and the leading minus is part of the node. Once the user's negation is
    // gone, the inherited positive essentials.spawn shows in the sync again.
    run("pranks user perm remove Alice -ESSENTIALS.spawn");
    assertEquals(List.of("essentials.spawn"), lastSync().nodes());
  }

  @Test
  void reloadReadsTheFilesAgainAndSyncsEveryone() throws IOException {
    join("Alice");
    // ranks.yml is replaced with a single default rank. Reload must read it again and resend syncs
    // to connected players. The ProxyReloadEvent below must do the same.
    Files.writeString(dir.resolve("ranks.yml"), "ranks:\n  default:\n    permissions: [fresh.node]\n");
    assertEquals("&aProgressionRanks reloaded.", run("pranks reload"));
    assertEquals(List.of("fresh.node"), lastSync().nodes());

    Files.writeString(dir.resolve("ranks.yml"), "ranks:\n  default:\n    permissions: [other.node]\n");
    proxy.fire(new ProxyReloadEvent());
    assertEquals(List.of("other.node"), lastSync().nodes());
  }

  @Test
  void tabCompletionOffersTheSubcommands() {
    assertEquals(List.of("reload", "rank", "user"), proxy.suggest(proxy.console, "pranks "));
  }

  @Test
  void connectSendsTheEffectivePermissionsParentsFirst() throws IOException {
    // Set while Alice is offline. The rank keeps the case it was given ("Admin"), while lookup
    // still finds admin's prefix and weight. The user's ! node is sent as -essentials.fly, in the
    // place the inherited fly node held, between default's spawn and admin's star.
    plugin.setUserRank(ALICE, "Admin");
    plugin.addUserPerm(ALICE, "!essentials.fly");
    join("Alice");
    assertEquals(new Sync(ALICE, "Admin", "&c[Admin] ", "", 100, List.of("essentials.spawn", "-essentials.fly", "*"), "change-me"),
        lastSync());
  }

  @Test
  void backendRequestIsAnsweredOnlyWithTheRightSecretFromAServer() throws IOException {
    join("Alice");
    sent.clear();
    // Neither a wrong secret, nor a sync-type message, nor a request arriving from the client side
    // may produce a reply. The client's message is also marked handled, so the proxy does not pass
    // it on.
    proxy.fromServer(RanksProtocol.CHANNEL, ALICE, request(RanksProtocol.TYPE_REQUEST, "wrong"));
    proxy.fromServer(RanksProtocol.CHANNEL, ALICE, request(RanksProtocol.TYPE_SYNC, "change-me"));
    PluginMessageEvent fromClient = new PluginMessageEvent(proxy.getPlayer(ALICE).orElseThrow(),
        MinecraftChannelIdentifier.from(RanksProtocol.CHANNEL), request(RanksProtocol.TYPE_REQUEST, "change-me"));
    proxy.fire(fromClient);
    assertTrue(sent.isEmpty());
    assertFalse(fromClient.getResult().isAllowed());

    proxy.fromServer(RanksProtocol.CHANNEL, ALICE, request(RanksProtocol.TYPE_REQUEST, "change-me"));
    assertEquals(ALICE, lastSync().uuid());
    assertEquals(List.of(), out); // the request, with the secret, went on to no client
  }

  @Test
  void lookupsFallBackToTheDefaultRank() {
    plugin.setUserRank(ALICE, "vip");
    // vip has a prefix and an empty suffix. An unknown rank such as ghost resolves to the default
    // rank for both name and prefix.
    assertEquals(List.of("vip", "&a[VIP] ", ""), List.of(plugin.getRank(ALICE), plugin.getPrefix(ALICE), plugin.getSuffix(ALICE)));
    plugin.setUserRank(ALICE, "ghost");
    assertEquals(List.of("default", "&7[Spieler] "), List.of(plugin.getRank(ALICE), plugin.getPrefix(ALICE)));
    assertEquals("default", plugin.getRank(UUID.randomUUID()));
  }

  @Test
  void resolutionHandlesNegationCyclesAndUnknownRanks() throws IOException {
    // base and loop inherit each other, and mid does not inherit default.
    Files.writeString(dir.resolve("ranks.yml"), """
        ranks:
          default: {permissions: [base.node]}
          base: {inherits: [loop], permissions: [a.one, b.two]}
          loop: {inherits: [base], permissions: [d.four]}
          mid: {inherits: [base], permissions: ['-b.two', c.three]}
        """);
    Files.writeString(dir.resolve("users.yml"), "users:\n  " + ALICE + ": {rank: mid, permissions: ['!c.three', x.y]}\n");
    start();
    join("Alice");
    // Parents come first: loop (d.four), then base (a.one, b.two), then mid, then the user. A
    // later node for the same permission keeps the first position and takes the later sign: b.two
    // becomes -b.two, and the user's !c.three becomes -c.three. The cycle is visited once, and
    // base.node from default is absent.
    assertEquals(List.of("d.four", "a.one", "-b.two", "-c.three", "x.y"), lastSync().nodes());
    Proxy.ProxyPlayer bob = join("Bob");
    plugin.setUserRank(bob.getUniqueId(), "ghost");
    plugin.sendSync(bob);
    // A user on an unknown rank is synced as default with default's nodes.
    assertEquals(List.of("default", List.of("base.node")), List.of(lastSync().rank(), lastSync().nodes()));
  }

  @Test
  void yamlStoreSkipsWhatItCannotRead() throws IOException {
    Path file = dir.resolve("odd.yml");
    Files.writeString(file, "ranks: [unclosed");
    // Unparsable YAML yields an empty map, not an exception.
    assertTrue(YamlStore.loadRanks(file, LOG).isEmpty());

    Files.writeString(file, "ranks:\n  VIP: {weight: '7', permissions: [' a ', null, '']}\n");
    Rank vip = YamlStore.loadRanks(file, LOG).get("vip");
    // The key is lowercased but the name keeps its case. The quoted '7' is read as 7, and
    // permission entries are trimmed, with null and empty ones dropped.
    assertEquals(List.of("VIP", 7, List.of("a")), List.of(vip.name, vip.weight, vip.permissions));

    Files.writeString(file, "users:\n  not-a-uuid: {rank: vip}\n  " + ALICE + ": {rank: 10, permissions: nope}\n");
    Map<UUID, UserData> users = YamlStore.loadUsers(file, LOG);
    assertEquals(Set.of(ALICE), users.keySet());
    // A key that is not a UUID is skipped. A numeric rank becomes its string form, and a
    // permissions value that is not a list becomes empty.
    assertEquals(List.of("10", List.of()), List.of(users.get(ALICE).rank, users.get(ALICE).permissions));
  }

  /**
   * Builds a message in the layout the plug-in reads: header (magic string, protocol byte), type
   * byte, Alice's UUID as two longs, then the secret.
   */
  private static byte[] request(byte type, String secret) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeUTF(RanksProtocol.MAGIC);
    out.writeByte(RanksProtocol.PROTOCOL);
    out.writeByte(type);
    out.writeLong(ALICE.getMostSignificantBits());
    out.writeLong(ALICE.getLeastSignificantBits());
    out.writeUTF(secret);
    return bytes.toByteArray();
  }

  /**
   * Mirrors the sync layout after the header and type byte: UUID, rank, prefix, suffix, int
   * weight, an int count followed by that many nodes, and the secret last.
   */
  private record Sync(UUID uuid, String rank, String prefix, String suffix, int weight, List<String> nodes, String secret) {
    static Sync read(byte[] data) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      assertTrue(RanksProtocol.readAndValidateHeader(in));
      assertEquals(RanksProtocol.TYPE_SYNC, in.readByte());
      UUID uuid = new UUID(in.readLong(), in.readLong());
      String rank = in.readUTF();
      String prefix = in.readUTF();
      String suffix = in.readUTF();
      int weight = in.readInt();
      List<String> nodes = new ArrayList<>();
      for (int n = in.readInt(); n > 0; n--)
        nodes.add(in.readUTF());
      return new Sync(uuid, rank, prefix, suffix, weight, nodes, in.readUTF());
    }
  }
}
