// Stand-in for the Velocity API, which no registry here serves: only what the plug-ins use, written from their calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

/** The player has entered a server, which getCurrentServer now returns. */
public final class ServerPostConnectEvent {
  private final Player player;

  public ServerPostConnectEvent(Player player) {
    this.player = player;
  }

  public Player getPlayer() {
    return player;
  }
}
