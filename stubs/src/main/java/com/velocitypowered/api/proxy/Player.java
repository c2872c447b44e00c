// Stand-in for the Velocity API, which no registry here serves: only what the plug-ins use, written from their calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import java.util.Optional;
import java.util.UUID;

public interface Player extends CommandSource {
  UUID getUniqueId();

  String getUsername();

  /** Empty while the player is on no backend server. */
  Optional<ServerConnection> getCurrentServer();
}
