/*
 * Mutable holder for one rank's weight, affixes, parents and permissions.
 */
package de.branotor.progressionranks.velocity.model;

import java.util.List;

public final class Rank {
    public String name;
    public int weight;
    public String prefix;
    public String suffix;
    public List<String> inherits;
    public List<String> permissions;
}
