/*
 * Produces one Event per call; visible only inside the parser package.
 */
package de.branotor.libs.snakeyaml.parser;

import de.branotor.libs.snakeyaml.events.Event;

interface Production {
  Event produce();
}
