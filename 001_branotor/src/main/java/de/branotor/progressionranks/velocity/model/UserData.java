/*
 * Mutable holder for one player's rank name and extra permissions.
 */
package de.branotor.progressionranks.velocity.model;

import java.util.List;

public final class UserData {
    public String rank; // may be null/empty
    public List<String> permissions;
}
