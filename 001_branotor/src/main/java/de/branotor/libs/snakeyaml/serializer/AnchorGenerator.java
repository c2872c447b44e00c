/*
 * Supplies the next anchor name for a given node.
 */
package de.branotor.libs.snakeyaml.serializer;

import de.branotor.libs.snakeyaml.nodes.Node;

public interface AnchorGenerator {
  String nextAnchor(Node node);
}
