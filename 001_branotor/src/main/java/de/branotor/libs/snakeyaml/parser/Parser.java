package de.branotor.libs.snakeyaml.parser;

import de.branotor.libs.snakeyaml.events.Event;

/**
 * This interface represents an input stream of {@link Event}s. Parsers produce {@link Event}s,
 * while {@link de.branotor.libs.snakeyaml.composer.Composer}s consume them.
 */
public interface Parser {

  /**
   * Check if the next event is of the given type.
   *
   * @param choice
   *          event ID
   * @return <code>true</code> if the next event can be assigned to a variable of the given type.
   *         Returns <code>false</code> if no more events are available.
   */
  boolean checkEvent(Event.ID choice);

  /**
   * Return the next event, but do not delete it from the stream.
   *
   * @return The event that will be returned on the next call to {@link #getEvent()}
   */
  Event peekEvent();

  /**
   * Return the next event, and remove it from the stream.
   *
   * @return The next event.
   */
  Event getEvent();
}
