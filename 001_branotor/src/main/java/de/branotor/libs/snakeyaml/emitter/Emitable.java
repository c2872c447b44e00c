/*
 * Accepts events one at a time for output; each call may fail with IOException.
 */
package de.branotor.libs.snakeyaml.emitter;

import de.branotor.libs.snakeyaml.events.Event;

import java.io.IOException;

public interface Emitable {
  void emit(Event event) throws IOException;
}
