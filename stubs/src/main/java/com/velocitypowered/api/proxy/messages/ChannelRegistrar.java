// Stand-in for the Velocity API, which no registry here serves: only what the plug-ins use, written from their calls.
package com.velocitypowered.api.proxy.messages;

/** Only registered channels reach the proxy's plug-ins. */
public interface ChannelRegistrar {
  void register(ChannelIdentifier... identifiers);
}
