// Stand-in for the Velocity API, which no registry here serves: only what the plug-ins use, written from their calls.
package com.velocitypowered.api.command;

/** The aliases a command is registered under. */
public final class CommandMeta {
  private final String alias;

  private CommandMeta(String alias) {
    this.alias = alias;
  }

  /**
   * Only one alias here; Velocity's getAliases returns a collection.
   */
  public String getAlias() {
    return alias;
  }

  public static final class Builder {
    private final String alias;

    public Builder(String alias) {
      this.alias = alias;
    }

    public CommandMeta build() {
      return new CommandMeta(alias);
    }
  }
}
