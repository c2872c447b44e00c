package de.branotor.libs.snakeyaml.inspector;

import de.branotor.libs.snakeyaml.nodes.Tag;

/**
 * This implementation always returns false. It will not allow loading anything.
 * It should be used to dump data only (without loading of course).
 */
public final class UnTrustedTagInspector implements TagInspector {

    /**
     * Refuses every tag regardless of its value, so nothing with a global tag loads.
     */
    @Override
    public boolean isGlobalTagAllowed(Tag tag) {
        return false;
    }
}
