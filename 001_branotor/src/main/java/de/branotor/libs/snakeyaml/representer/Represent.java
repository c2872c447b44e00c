/*
 * Converts a single data object into its Node representation.
 */
package de.branotor.libs.snakeyaml.representer;

import de.branotor.libs.snakeyaml.nodes.Node;

public interface Represent {
  Node representData(Object data);
}
