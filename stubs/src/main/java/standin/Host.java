// Stand-in host, not a real Velocity proxy or Paper server: it loads the two plug-in jars into one
// proxy with one backend server, as those hosts would, and takes console lines from standard input.
package standin;

import com.velocitypowered.api.event.proxy.ProxyReloadEvent;
import com.velocitypowered.api.proxy.Player;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class Host {
  public final Backend backend = new Backend();
  public final Proxy proxy = new Proxy(backend);

  public Host() {
    backend.toProxy = (channel, player, data) -> proxy.fromServer(channel, player.getUniqueId(), data);
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: java -jar standin-host.jar <proxy-plugin.jar> <backend-plugin.jar>");
      System.exit(2);
    }
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
    Host host = new Host();
    host.start(Path.of(args[0]), Path.of(args[1]), Path.of(""));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = in.readLine(); line != null && host.console(line); line = in.readLine()) {
    }
    host.stop();
  }

  /** Enables the backend plug-in, starts the server thread, then enables the proxy plug-in. */
  public void start(Path proxyJar, Path backendJar, Path base) throws Exception {
    backend.load(backendJar, base.resolve("server/plugins/ProgressionRanks"));
    backend.start();
    proxy.load(proxyJar, base.resolve("proxy/plugins/progressionranks"));
  }

  public void stop() {
    // Only the backend plug-in is disabled; Velocity fires ProxyShutdownEvent on shutdown, but the
    // proxy plug-in gets no event here.
    backend.call(backend::disable);
  }

  /** Runs one console line; false once it says stop. */
  public boolean console(String line) {
    String[] w = line.trim().split("\\s+");
    try {
      if (line.endsWith("\t")) {
        List<String> suggestions = proxy.suggest(proxy.console, line.substring(0, line.length() - 1).stripLeading());
        System.out.println(suggestions == null ? "Unknown command: " + w[0] : String.join(" ", suggestions));
      } else if (w[0].equals("stop")) {
        return false;
      } else if (line.trim().equals("velocity reload")) {
        // Velocity reloads its own configuration before firing this event; here only the event is
        // fired.
        proxy.fire(new ProxyReloadEvent());
      } else if (w[0].equals("join") && w.length == 2) {
        Proxy.ProxyPlayer p = proxy.login(w[1]);
        backend.call(() -> backend.join(p.getUsername(), p.getUniqueId()));
        proxy.connect(p);
      } else if (List.of("as", "quit", "perms").contains(w[0]) && w.length >= 2) {
        Optional<Player> p = proxy.getPlayer(w[1]);
        if (p.isEmpty()) {
          System.out.println("Not online: " + w[1]);
        } else if (w[0].equals("as")) {
          if (w.length < 3 || !proxy.execute(p.get(), line.trim().split("\\s+", 3)[2]))
            System.out.println("Unknown command: " + (w.length > 2 ? w[2] : ""));
        } else if (w[0].equals("quit")) {
          UUID uuid = p.get().getUniqueId();
          backend.call(() -> backend.quit(uuid));
          proxy.disconnect(p.get());
        } else {
          backend.call(() -> printPerms((Backend.ServerPlayer) backend.getPlayer(p.get().getUniqueId())));
        }
      } else if (!w[0].isEmpty() && !proxy.execute(proxy.console, line)) {
        System.out.println("Unknown command: " + w[0]);
      }
    } catch (RuntimeException e) {
      System.out.println("Error: " + e);
    }
    return true;
  }

  private static void printPerms(Backend.ServerPlayer p) {
    if (p == null) {
      System.out.println("Not on the backend server.");
      return;
    }
    System.out.println(p.getName() + " op=" + p.isOp());
    p.permissions().forEach((node, value) -> System.out.println("  " + node + "=" + value));
  }

  /** Calls each of the listener's methods marked so whose single parameter takes the event. */
  static void dispatch(Object listener, Class<? extends Annotation> marker, Object event) {
    for (Method m : listener.getClass().getMethods()) {
      if (m.isAnnotationPresent(marker) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(event)) {
        try {
          m.invoke(listener, event);
        } catch (InvocationTargetException e) {
          // Unlike Bukkit and Velocity, which log an exception thrown by a listener and go on,
          // this rethrows it, so the event's remaining handlers are skipped and the exception
          // reaches the caller.
          throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
  }
}
