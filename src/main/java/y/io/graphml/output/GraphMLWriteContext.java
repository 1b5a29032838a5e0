package y.io.graphml.output;

import y.base.Graph;

/**
 * The state of a running GraphML write: the XML writer, the graph, the element being written and the lookups.
 */
public interface GraphMLWriteContext {
  /** Returns the XML writer. */
  XmlWriter getWriter();

  /** Returns the implementation registered for the type, or <code>null</code>. */
  Object lookup(Class type);

  /** Returns the graph being written. */
  Graph getGraph();

  /** Returns the graph, node, edge or port being written, or <code>null</code> at document level. */
  Object getCurrentObject();

  /**
   * Writes the item through the serialization handlers, the latest added first.
   * @throws SerializationNotSupportedException if no handler writes it
   */
  void serialize(Object item) throws GraphMLWriteException;

  /** Returns the serialization property for the key, or <code>null</code>. */
  Object getSerializationProperty(Object key);
}
