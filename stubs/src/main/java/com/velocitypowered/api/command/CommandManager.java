// Stand-in for the Velocity API, which no registry here serves: only what the plug-ins use, written from their calls.
package com.velocitypowered.api.command;

public interface CommandManager {
  CommandMeta.Builder metaBuilder(String alias);

  void register(CommandMeta meta, SimpleCommand command);
}
