// Stand-in for the Velocity API, which no registry here serves: only what the plug-ins use, written from their calls.
package com.velocitypowered.api.command;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** A command whose arguments come split at spaces, the alias left out. */
public interface SimpleCommand {
  void execute(Invocation invocation);

  default CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
    return CompletableFuture.completedFuture(List.of());
  }

  interface Invocation {
    CommandSource source();

    String[] arguments();
  }
}
