// Stand-in for the Velocity API, which no registry here serves: only what the plug-ins use, written from their calls.
package com.velocitypowered.api.event.proxy;

public final class ProxyReloadEvent {
}
