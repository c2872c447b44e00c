/*
 * Decides, one tag at a time, whether a global tag may be accepted.
 */
package de.branotor.libs.snakeyaml.inspector;

import de.branotor.libs.snakeyaml.nodes.Tag;

public interface TagInspector {

    boolean isGlobalTagAllowed(Tag tag);
}
