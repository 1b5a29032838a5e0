package y.io.graphml.input;

import y.base.Graph;

/**
 * The state of a running GraphML read: the graph, the element being read, its creation properties and the lookups.
 */
public interface GraphMLParseContext {
  /**
   * Returns the implementation registered for the type, or <code>null</code>. For {@link CreationProperties} it
   * returns those of the element being read.
   */
  Object lookup(Class type);

  /** Returns the graph being read into. */
  Graph getGraph();

  /**
   * Returns the graph, node or edge being read; for a port, the node that owns it; <code>null</code> before the
   * element is created.
   */
  Object getCurrentObject();

  /** Returns the group node whose nested graph holds the element being read, or <code>null</code> at top level. */
  y.base.Node getParentNode();

  /**
   * Reads an object of the target type from the XML node through the deserialization handlers, the latest added
   * first, handing them the given context.
   * @throws GraphMLParseException if no handler reads it
   */
  Object deserialize(GraphMLParseContext ctx, org.w3c.dom.Node xmlNode, Class targetType) throws GraphMLParseException;

  /** Returns the deserialization property for the key, or <code>null</code>. */
  Object getDeserializationProperty(Object key);
}
