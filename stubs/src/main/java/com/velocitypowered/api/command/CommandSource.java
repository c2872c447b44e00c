// Stand-in for the Velocity API, which no registry here serves: only what the plug-ins use, written from their calls.
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;

/** The console or a player. */
public interface CommandSource {
  void sendMessage(Component message);

  boolean hasPermission(String permission);
}
