// Stand-in host, not a real Paper server: one backend server with a 20-ticks-a-second server thread,
// enough for the backend plug-in to run and be driven from the console.
package standin;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/** The backend server, which is also the proxy's registered server. */
public final class Backend implements Server, PluginManager, BukkitScheduler, RegisteredServer {
  private record Task(long due, Runnable run) {
  }

  private final Messenger messenger = new Messenger();
  private final Map<UUID, ServerPlayer> online = new ConcurrentHashMap<>();
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private final List<Task> tasks = new ArrayList<>();
  private long tick;
  private JavaPlugin plugin;
  /** Where the plug-in messages that players send go: the proxy. */
  public PluginMessageListener toProxy = (channel, player, message) -> {
  };

  public Backend() {
    Bukkit.setServer(this);
  }

  /** Creates the class that plugin.yml names as main, from the jar or classes folder, and enables it. */
  public JavaPlugin load(Path jar, Path dataFolder) throws Exception {
    URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Backend.class.getClassLoader());
    Map<?, ?> description;
    try (InputStream in = loader.findResource("plugin.yml").openStream()) {
      description = new Yaml().load(in);
    }
    Class<?> main = Class.forName(String.valueOf(description.get("main")), true, loader);
    return enable(main.asSubclass(JavaPlugin.class), dataFolder);
  }

  public JavaPlugin enable(Class<? extends JavaPlugin> main, Path dataFolder) throws ReflectiveOperationException {
    plugin = main.getDeclaredConstructor().newInstance();
    plugin.init(this, dataFolder);
    plugin.onEnable();
    return plugin;
  }

  public void disable() {
    plugin.onDisable();
  }

  /** Starts the server thread, which ticks 20 times a second. */
  public void start() {
    Thread thread = new Thread(() -> {
      while (!Thread.interrupted()) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          return;
        }
        tick();
      }
    }, "Server thread");
    thread.setDaemon(true);
    thread.start();
  }

  /** One server tick: runs the tasks that are due, in the order they were scheduled. */
  public void tick() {
    List<Task> due = new ArrayList<>();
    synchronized (this) {
      tick++;
      tasks.removeIf(t -> t.due() <= tick && due.add(t));
    }
    for (Task t : due) {
      try {
        t.run().run();
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }

  /** Runs the task on the server thread and waits for it. */
  public void call(Runnable task) {
    CompletableFuture<Void> done = new CompletableFuture<>();
    runTask(null, () -> {
      try {
        task.run();
        done.complete(null);
      } catch (RuntimeException e) {
        done.completeExceptionally(e);
      }
    });
    done.join();
  }

  @Override
  public void runTask(Plugin plugin, Runnable task) {
    runTaskLater(plugin, task, 0);
  }

  @Override
  public synchronized void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
    // The plug-in is ignored, so call() can pass null; Bukkit's scheduler rejects a null plug-in.
    tasks.add(new Task(tick + delayTicks, task));
  }

  /** The player enters this server: PlayerJoinEvent. */
  public ServerPlayer join(String name, UUID uuid) {
    ServerPlayer p = new ServerPlayer(uuid, name);
    online.put(uuid, p);
    callEvent(new PlayerJoinEvent(p));
    return p;
  }

  /** PlayerQuitEvent, then the player is gone. */
  public void quit(UUID uuid) {
    ServerPlayer p = online.get(uuid);
    if (p == null)
      return;
    callEvent(new PlayerQuitEvent(p));
    online.remove(uuid);
    p.online = false;
  }

  public void callEvent(Object event) {
    for (Listener listener : listeners)
      Host.dispatch(listener, EventHandler.class, event);
  }

  @Override
  public void registerEvents(Listener listener, Plugin plugin) {
    listeners.add(listener);
  }

  /** From the proxy: reaches the plug-ins through a player on this server; none there, nothing is sent. */
  @Override
  public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
    Iterator<ServerPlayer> carriers = online.values().iterator();
    if (!carriers.hasNext())
      return false;
    messenger.dispatchIncomingMessage(carriers.next(), identifier.getId(), data);
    return true;
  }

  @Override
  public Messenger getMessenger() {
    return messenger;
  }

  @Override
  public PluginManager getPluginManager() {
    return this;
  }

  @Override
  public BukkitScheduler getScheduler() {
    return this;
  }

  @Override
  public Collection<? extends Player> getOnlinePlayers() {
    return List.copyOf(online.values());
  }

  @Override
  public Player getPlayer(UUID uuid) {
    return online.get(uuid);
  }

  public final class ServerPlayer implements Player {
    private final UUID uuid;
    private final String name;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private volatile boolean online = true;
    private volatile boolean op;

    private ServerPlayer(UUID uuid, String name) {
      this.uuid = uuid;
      this.name = name;
    }

    @Override
    public UUID getUniqueId() {
      return uuid;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public boolean isOnline() {
      return online;
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
      // Only the outgoing registration is checked; Bukkit also rejects a message over its size
      // limit.
      if (!messenger.isOutgoingChannelRegistered(source, channel))
        throw new IllegalArgumentException("Not registered as outgoing: " + channel);
      toProxy.onPluginMessageReceived(channel, this, message);
    }

    /** Would send the client its command list; there is no client here. */
    @Override
    public void updateCommands() {
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
      PermissionAttachment attachment = new PermissionAttachment();
      attachments.add(attachment);
      return attachment;
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
      attachments.remove(attachment);
    }

    @Override
    public void setOp(boolean value) {
      // This only sets a flag; Bukkit also writes the change to the server's operator list.
      op = value;
    }

    @Override
    public boolean isOp() {
      return op;
    }

    /** Nothing to do: permissions() reads the attachments as they are. */
    @Override
    public void recalculatePermissions() {
    }

    /** The permissions the player has: those of every attachment, a later one winning. */
    public Map<String, Boolean> permissions() {
      Map<String, Boolean> all = new LinkedHashMap<>();
      for (PermissionAttachment a : attachments)
        all.putAll(a.getPermissions());
      return all;
    }
  }
}
