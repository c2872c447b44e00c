/*
 * Builds an object from a node; a second step then receives both the node and that object.
 */
package de.branotor.libs.snakeyaml.constructor;

import de.branotor.libs.snakeyaml.nodes.Node;

public interface Construct {
  Object construct(Node node);

  void construct2ndStep(Node node, Object object);
}
