// Stand-in for the Velocity API, which no registry here serves: only what the plug-ins use, written from their calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;

/** A player's connection to a backend server. */
public interface ServerConnection {
  RegisteredServer getServer();
}
