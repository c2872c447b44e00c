// Stand-in host, not a real Velocity proxy: one proxy in front of one backend server, enough for the
// proxy plug-in to run and be driven from the console.
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Proxy implements ProxyServer, ChannelRegistrar, CommandManager {
  private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

  private final RegisteredServer backend;
  /** Online players by lower-cased name. */
  private final Map<String, ProxyPlayer> players = new ConcurrentHashMap<>();
  private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
  private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
  private final List<Object> plugins = new CopyOnWriteArrayList<>();
  /** Where what commands send to their sources goes, a line each. */
  public Consumer<String> out = System.out::println;

  public final CommandSource console = new CommandSource() {
    @Override
    public void sendMessage(Component message) {
      out.accept(LEGACY.serialize(message));
    }

    @Override
    public boolean hasPermission(String permission) {
      return true;
    }
  };

  public Proxy(RegisteredServer backend) {
    this.backend = backend;
  }

  /** Finds the class annotated @Plugin in the jar and enables it. */
  public Object load(Path jar, Path dataDir) throws Exception {
    ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Proxy.class.getClassLoader());
    try (JarFile file = new JarFile(jar.toFile())) {
      for (JarEntry entry : Collections.list(file.entries())) {
        String name = entry.getName();
        if (!name.endsWith(".class"))
          continue;
        try {
          Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
          if (c.isAnnotationPresent(Plugin.class))
            return enable(c, dataDir);
        } catch (ClassNotFoundException | LinkageError skipped) {
          // not a loadable class, such as module-info
        }
      }
    }
    throw new IllegalArgumentException("No @Plugin class in " + jar);
  }

  /** Creates the plug-in through its @Inject constructor, then hands it ProxyInitializeEvent. */
  public Object enable(Class<?> main, Path dataDir) {
    Logger logger = LoggerFactory.getLogger(main.getAnnotation(Plugin.class).id());
    Object plugin = Guice.createInjector(binder -> {
      binder.bind(ProxyServer.class).toInstance(this);
      binder.bind(Logger.class).toInstance(logger);
      binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDir);
    }).getInstance(main);
    plugins.add(plugin);
    Host.dispatch(plugin, Subscribe.class, new ProxyInitializeEvent());
    return plugin;
  }

  public void fire(Object event) {
    for (Object plugin : plugins)
      Host.dispatch(plugin, Subscribe.class, event);
  }

  /** The player logs in with an offline-mode UUID: PostLoginEvent. */
  public ProxyPlayer login(String name) {
    UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    ProxyPlayer p = new ProxyPlayer(name, uuid);
    players.put(name.toLowerCase(Locale.ROOT), p);
    fire(new PostLoginEvent(p));
    return p;
  }

  /** The player enters the backend server: ServerConnectedEvent, then the connection is set and ServerPostConnectEvent. */
  public void connect(ProxyPlayer p) {
    fire(new ServerConnectedEvent(p));
    p.connection = () -> backend;
    fire(new ServerPostConnectEvent(p));
  }

  public void disconnect(Player p) {
    // No DisconnectEvent is fired here, unlike Velocity, and the player's connection is left as it
    // was.
    players.remove(p.getUsername().toLowerCase(Locale.ROOT));
  }

  /**
   * A message a backend server sent through the player: reaches the plug-ins on registered channels, then
   * goes on to the player's client unless a plug-in handled it.
   */
  public void fromServer(String channel, UUID uuid, byte[] data) {
    ChannelIdentifier id = MinecraftChannelIdentifier.from(channel);
    Optional<Player> player = getPlayer(uuid);
    Optional<ServerConnection> source = player.flatMap(Player::getCurrentServer);
    // A message on an unregistered channel is dropped here, while Velocity passes it on to the
    // client.
    if (channels.contains(id) && source.isPresent()) {
      PluginMessageEvent event = new PluginMessageEvent(source.get(), id, data);
      fire(event);
      if (event.getResult().isAllowed())
        out.accept("[" + player.get().getUsername() + "'s client] got " + data.length + " bytes on " + channel);
    }
  }

  /** Runs a line such as "pranks rank list" as the source; false when no such command is registered. */
  public boolean execute(CommandSource source, String line) {
    String[] words = line.trim().split("\\s+");
    SimpleCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
    // SimpleCommand.hasPermission is never asked here, while Velocity runs a command only for a
    // source it allows.
    if (command != null)
      command.execute(new Invocation(source, Arrays.copyOfRange(words, 1, words.length)));
    return command != null;
  }

  /** The command's suggestions for a line typed so far; null when no such command is registered. */
  public List<String> suggest(CommandSource source, String line) {
    String[] words = line.split(" ", -1);
    SimpleCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
    // Here too hasPermission is not asked, while Velocity gives suggestions only to an allowed
    // source.
    return command == null ? null
        : command.suggestAsync(new Invocation(source, Arrays.copyOfRange(words, 1, words.length))).join();
  }

  @Override
  public ChannelRegistrar getChannelRegistrar() {
    return this;
  }

  @Override
  public void register(ChannelIdentifier... identifiers) {
    channels.addAll(Arrays.asList(identifiers));
  }

  @Override
  public CommandManager getCommandManager() {
    return this;
  }

  @Override
  public CommandMeta.Builder metaBuilder(String alias) {
    return new CommandMeta.Builder(alias);
  }

  @Override
  public void register(CommandMeta meta, SimpleCommand command) {
    commands.put(meta.getAlias().toLowerCase(Locale.ROOT), command);
  }

  @Override
  public Collection<Player> getAllPlayers() {
    return List.copyOf(players.values());
  }

  @Override
  public Optional<Player> getPlayer(UUID uuid) {
    return getAllPlayers().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst();
  }

  @Override
  public Optional<Player> getPlayer(String username) {
    return Optional.ofNullable(players.get(username.toLowerCase(Locale.ROOT)));
  }

  private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
  }

  public final class ProxyPlayer implements Player {
    private final String name;
    private final UUID uuid;
    private volatile ServerConnection connection;

    private ProxyPlayer(String name, UUID uuid) {
      this.name = name;
      this.uuid = uuid;
    }

    @Override
    public UUID getUniqueId() {
      return uuid;
    }

    @Override
    public String getUsername() {
      return name;
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
      return Optional.ofNullable(connection);
    }

    @Override
    public void sendMessage(Component message) {
      out.accept("[" + name + "] " + LEGACY.serialize(message));
    }

    /** This proxy has no permissions plug-in: a player holds no permission. */
    @Override
    public boolean hasPermission(String permission) {
      return false;
    }
  }
}
