/*
 * A YAMLException for a missing environment variable, built from a message alone.
 */
package de.branotor.libs.snakeyaml.error;

public class MissingEnvironmentVariableException extends YAMLException {

    public MissingEnvironmentVariableException(String message) {
        super(message);
    }
}
