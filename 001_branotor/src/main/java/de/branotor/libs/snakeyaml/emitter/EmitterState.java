/*
 * A single package-private action, expect, that may fail with IOException.
 */
package de.branotor.libs.snakeyaml.emitter;

import java.io.IOException;

interface EmitterState {
  public void expect() throws IOException;
}
