// Stand-in for the Velocity API, which no registry here serves: only what the plug-ins use, written from their calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {
  ChannelRegistrar getChannelRegistrar();

  CommandManager getCommandManager();

  Collection<Player> getAllPlayers();

  Optional<Player> getPlayer(UUID uuid);

  /** By name, ignoring case. */
  Optional<Player> getPlayer(String username);
}
