/*
 * Abstract event base that passes its start and end marks straight up to Event.
 */
package de.branotor.libs.snakeyaml.events;

import de.branotor.libs.snakeyaml.error.Mark;

public abstract class CollectionEndEvent extends Event {
    public CollectionEndEvent(Mark startMark, Mark endMark) {
        super(startMark, endMark);
    }
}
