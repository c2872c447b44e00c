/*
 * Reports a serializer failure as a YAMLException that carries a message and a fixed serial
 * version.
 */
package de.branotor.libs.snakeyaml.serializer;

import de.branotor.libs.snakeyaml.error.YAMLException;

public class SerializerException extends YAMLException {
    private static final long serialVersionUID = 2632638197498912433L;

    public SerializerException(String message) {
      super(message);
    }
}
