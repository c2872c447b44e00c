/*
 * Enables the backend plug-in on a test server over a temporary folder, joins Alice, and advances
 * the server one tick at a time so delayed requests can be counted. Everything the plug-in sends
 * to the proxy is kept in toProxy. receive writes a sync in the RanksProtocol layout and
 * dispatches it through the server's messenger. It then runs one tick so anything the plug-in
 * schedules from it has run before the checks.
 */
package de.branotor.progressionranks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressionranks.pm.RanksProtocol;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Backend;

/** The backend plug-in as the stand-in server starts it; the test drives the server's ticks. */
class MainTest {
  private static final UUID ALICE = UUID.randomUUID();

  @TempDir
  Path dir;
  private final Backend server = new Backend();
  private final List<byte[]> toProxy = new ArrayList<>();
  private Main plugin;

  /**
   * With null, no config.yml is written and the plug-in writes its defaults. toProxy is set before
   * enabling so requests for players already online are kept. Alice joins only after the plug-in
   * is enabled.
   */
  private Backend.ServerPlayer enable(String configYml) throws Exception {
    if (configYml != null)
      Files.writeString(dir.resolve("config.yml"), configYml);
    server.toProxy = (channel, player, data) -> toProxy.add(data);
    plugin = (Main) server.enable(Main.class, dir);
    return server.join("Alice", ALICE);
  }

  private void ticks(int n) {
    for (int i = 0; i < n; i++)
      server.tick();
  }

  /**
   * Rank, prefix, suffix and weight are fixed; only the nodes and the trailing secret vary.
   */
  private void receive(Backend.ServerPlayer p, String secret, String... nodes) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    RanksProtocol.writeHeader(out);
    out.writeByte(RanksProtocol.TYPE_SYNC);
    RanksProtocol.writeUuid(out, p.getUniqueId());
    out.writeUTF("vip");
    out.writeUTF("&a[VIP] ");
    out.writeUTF("");
    out.writeInt(10);
    out.writeInt(nodes.length);
    for (String node : nodes)
      out.writeUTF(node);
    out.writeUTF(secret);
    server.getMessenger().dispatchIncomingMessage(p, RanksProtocol.CHANNEL, bytes.toByteArray());
    ticks(1);
  }

  @Test
  void enableWritesTheConfigAndAsksForOnlinePlayersDisableCleansUp() throws Exception {
    Backend.ServerPlayer bob = server.join("Bob", UUID.randomUUID());
    Backend.ServerPlayer alice = enable(null);
    assertEquals("""
        # Must equal the secret in the proxy's config.properties.
        secret: change-me
        request-delay-ticks: 20
        ignore-wildcard-star: true
        debug: false
        """, Files.readString(dir.resolve("config.yml")));
    // The default delay of 20 ticks yields one request for Bob, online before enabling, and one
    // for Alice.
    ticks(20);
    assertEquals(2, toProxy.size());
    receive(bob, "change-me", "a.b");
    assertEquals(Map.of("a.b", true), bob.permissions());

    // After disabling, Bob's permissions are gone and later syncs change nothing. Sending on the
    // channel throws, so the outgoing registration is gone too.
    server.disable();
    assertEquals(Map.of(), bob.permissions());
    receive(bob, "change-me", "a.b");
    assertEquals(Map.of(), bob.permissions());
    assertThrows(IllegalArgumentException.class, () -> alice.sendPluginMessage(plugin, RanksProtocol.CHANNEL, new byte[0]));
  }

  @Test
  void joinSendsARequestAfterTheDelay() throws Exception {
    enable("secret: s3\nrequest-delay-ticks: 5\n");
    // With a delay of 5, nothing is sent after 4 ticks, and the request goes out on the fifth.
    ticks(4);
    assertTrue(toProxy.isEmpty());
    ticks(1);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(toProxy.get(0)));
    assertEquals(List.of("PRANKS", RanksProtocol.PROTOCOL, RanksProtocol.TYPE_REQUEST), List.of(in.readUTF(), in.readByte(), in.readByte()));
    assertEquals(ALICE, new UUID(in.readLong(), in.readLong()));
    assertEquals("s3", in.readUTF());
  }

  @Test
  void syncReplacesThePlayersPermissions() throws Exception {
    Backend.ServerPlayer alice = enable(null);
    // "-c.d" and "! e.f" become false entries, with the space after ! dropped. With wildcards
    // ignored by default, "*" neither appears in the map nor makes Alice op.
    receive(alice, "change-me", "a.b", "-c.d", "! e.f", "*");
    assertEquals(Map.of("a.b", true, "c.d", false, "e.f", false), alice.permissions());
    assertFalse(alice.isOp());
    receive(alice, "change-me", "x.y");
    assertEquals(Map.of("x.y", true), alice.permissions());
  }

  @Test
  void starMakesOpOnlyWhenWildcardsAreNotIgnoredAndOnlyWhileItIsSent() throws Exception {
    Backend.ServerPlayer alice = enable("secret: s\nignore-wildcard-star: false\n");
    // With wildcards honoured, a sync holding * grants op, and a later sync or a quit without it
    // takes op back.
    receive(alice, "s", "*");
    assertTrue(alice.isOp());
    receive(alice, "s", "x.y");
    assertFalse(alice.isOp());
    receive(alice, "s", "*");
    server.quit(ALICE);
    assertFalse(alice.isOp());

    Backend.ServerPlayer bob = server.join("Bob", UUID.randomUUID());
    // Op granted by someone other than the plug-in survives a sync without *.
    bob.setOp(true);
    receive(bob, "s", "*");
    receive(bob, "s", "x.y");
    assertTrue(bob.isOp()); // made op elsewhere, so it stays
  }

  @Test
  void syncWithAWrongSecretOrNoSecretConfiguredIsDropped() throws Exception {
    List<String> warnings = new ArrayList<>();
    // Collects the warnings logged on the plug-in's logger.
    Logger.getLogger(Main.class.getName()).addHandler(new Handler() {
      @Override
      public void publish(LogRecord r) {
        if (r.getLevel() == Level.WARNING)
          warnings.add(r.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    // A blank secret causes one warning on enable, and even a sync carrying that same blank secret
    // is ignored.
    Backend.ServerPlayer alice = enable("secret: ' '\n");
    assertEquals(1, warnings.size());
    receive(alice, " ", "a.b");
    assertEquals(Map.of(), alice.permissions());

    server.disable();
    // Enables again over the same folder with a real secret. A sync with a different secret must
    // still be ignored.
    alice = enable("secret: right\n");
    receive(alice, "wrong", "a.b");
    assertEquals(Map.of(), alice.permissions());
  }

  @Test
  void quitRemovesTheAttachment() throws Exception {
    Backend.ServerPlayer alice = enable(null);
    receive(alice, "change-me", "a.b");
    server.quit(ALICE);
    assertEquals(Map.of(), alice.permissions());
  }
}
