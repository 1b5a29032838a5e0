package y.io.graphml.graph2d;

import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;

/**
 * Resolves the resources of a document by id.
 */
public interface ResourceDeserializationHandler {
  /** Returns the resource of the id, read with the given handler (or the context's if <code>null</code>). */
  Object getResourceForID(String id, DeserializationHandler handler, Class type, GraphMLParseContext ctx)
      throws GraphMLParseException;

  /** Registers the XML node holding the resource of the id. */
  void registerResourceNode(String id, org.w3c.dom.Node resourceNode);
}
