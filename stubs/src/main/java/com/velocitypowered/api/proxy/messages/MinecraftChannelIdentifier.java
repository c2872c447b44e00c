// Stand-in for the Velocity API, which no registry here serves: only what the plug-ins use, written from their calls.
package com.velocitypowered.api.proxy.messages;

/** A namespaced channel such as "progression:ranks"; two are equal when their ids are. */
public final class MinecraftChannelIdentifier implements ChannelIdentifier {
  private final String id;

  private MinecraftChannelIdentifier(String id) {
    this.id = id;
  }

  /**
   * Accepts any id; Velocity throws on one not namespace:name.
   */
  public static MinecraftChannelIdentifier from(String id) {
    return new MinecraftChannelIdentifier(id);
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MinecraftChannelIdentifier other && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
