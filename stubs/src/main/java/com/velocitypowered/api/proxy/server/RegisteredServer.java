// Stand-in for the Velocity API, which no registry here serves: only what the plug-ins use, written from their calls.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

public interface RegisteredServer {
  /** Sends through a player on that server; false when none is there to carry it. */
  boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
