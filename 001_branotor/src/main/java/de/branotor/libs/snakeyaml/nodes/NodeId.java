package de.branotor.libs.snakeyaml.nodes;

/**
 * Determines the content type of a Node
 */
public enum NodeId {
  /**
   * A scalar node contains a single String value.
   */
  scalar,

  /**
   * A sequence node contains a list of nodes.<br />
   * A YAML "sequence" entry normally becomes a {@link java.util.List} object -- but can often
   * become a Java array or other java.util.Collection object.
   */
  sequence,

  /**
   * A mapping node contains a list of nodes Tuple objects. Each Tuple contains a key and a value
   * node (nodes themselves can be scalar or non-scalar objects).<br />
   * A YAML "mapping" entry normally becomes a {@link java.util.Map} -- but can often become a "Bean"
   * object or other java.util.Collection object.
   */
  mapping,

  /**
   * An anchor node is a node that has an anchor and is known by that name. <br />
   * An Anchor Node occurs when preceded by an anchor name and colon in the hierarchy, for e.g.:
   *
   * <pre>
   * <code>
   * anchorName:
   *   age: 100
   *   location: &home
   *     city: Sydney
   *   previousLocation: *home
   * </code>
   * </pre>
   * <br />Here "previousLocation" will refer to the same Node as "location".
   */
  anchor
}
