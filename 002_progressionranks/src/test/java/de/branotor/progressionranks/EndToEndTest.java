package de.branotor.progressionranks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Backend;
import standin.Host;

/** Both plug-ins in the stand-in host: the built proxy jar and this module's classes. */
class EndToEndTest {
  @TempDir
  Path dir;

  @Test
  void aPranksChangeReachesThePlayersPermissionsOnTheBackend() throws Exception {
    Host host = new Host();
    // Loads the proxy plug-in from its built jar, so that module must be packaged before this test
    // runs.
    host.start(Path.of("../001_branotor/target/progressionranks-velocity-1.0.0.jar"), Path.of("target/classes"), dir);
    host.console("join Alice");
    UUID uuid = host.proxy.getPlayer("Alice").orElseThrow().getUniqueId();
    Backend.ServerPlayer alice = (Backend.ServerPlayer) host.backend.getPlayer(uuid);

    host.console("pranks user set Alice vip");
    await(alice, Map.of("essentials.spawn", true, "essentials.fly", true));

    // Saved on the proxy, not sent: it arrives when the backend asks, as it does on join.
    host.console("pranks rank perm add vip essentials.home");
    // Replays the join on the backend, which makes it ask the proxy again.
    host.backend.call(() -> host.backend.callEvent(new PlayerJoinEvent(alice)));
    await(alice, Map.of("essentials.spawn", true, "essentials.fly", true, "essentials.home", true));
    host.stop();
  }

  private static void await(Backend.ServerPlayer p, Map<String, Boolean> expected) throws InterruptedException {
    // Polls for up to 10 seconds (10_000_000_000 ns); a failure shows the permissions last seen.
    long end = System.nanoTime() + 10_000_000_000L;
    while (!p.permissions().equals(expected)) {
      assertTrue(System.nanoTime() < end, "permissions now: " + p.permissions());
      Thread.sleep(10);
    }
  }
}
