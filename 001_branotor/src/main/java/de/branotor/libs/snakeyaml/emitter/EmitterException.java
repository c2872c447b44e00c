/*
 * Signals an emitter failure as a YAMLException that carries only a message, with a fixed serial
 * version.
 */
package de.branotor.libs.snakeyaml.emitter;

import de.branotor.libs.snakeyaml.error.YAMLException;

public class EmitterException extends YAMLException {
    private static final long serialVersionUID = -8280070025452995908L;

    public EmitterException(String msg) {
      super(msg);
    }
}
