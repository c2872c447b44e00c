// Stand-in for the Velocity API, which no registry here serves: only what the plug-ins use, written from their calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

/** A plug-in message that reached the proxy; the source is a ServerConnection or a Player. */
public final class PluginMessageEvent {
  private final Object source;
  private final ChannelIdentifier identifier;
  private final byte[] data;
  private ForwardResult result = new ForwardResult(true);

  public PluginMessageEvent(Object source, ChannelIdentifier identifier, byte[] data) {
    this.source = source;
    this.identifier = identifier;
    this.data = data;
  }

  public Object getSource() {
    return source;
  }

  public ChannelIdentifier getIdentifier() {
    return identifier;
  }

  public byte[] getData() {
    return data.clone();
  }

  public ForwardResult getResult() {
    return result;
  }

  public void setResult(ForwardResult result) {
    this.result = result;
  }

  /** Whether the proxy passes the message on, to the client or server on the other side, once the plug-ins had it. */
  public static final class ForwardResult {
    private final boolean allowed;

    private ForwardResult(boolean allowed) {
      this.allowed = allowed;
    }

    public static ForwardResult handled() {
      return new ForwardResult(false);
    }

    public boolean isAllowed() {
      return allowed;
    }
  }
}
