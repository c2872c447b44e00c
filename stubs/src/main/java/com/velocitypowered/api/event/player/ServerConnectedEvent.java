// Stand-in for the Velocity API, which no registry here serves: only what the plug-ins use, written from their calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

/** The player is entering a server; getCurrentServer still returns the one before, if any. */
public final class ServerConnectedEvent {
  private final Player player;

  public ServerConnectedEvent(Player player) {
    this.player = player;
  }

  public Player getPlayer() {
    return player;
  }
}
