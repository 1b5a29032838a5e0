package y.io.graphml.input;

import y.base.Edge;
import y.base.Node;

/**
 * Creates the nodes and edges of the graph being read.
 */
public interface GraphElementFactory {
  /** Creates a node; the context holds its creation properties and its parent node. */
  Node createNode(GraphMLParseContext ctx);

  /** Creates an edge from source to target; the context holds its creation properties. */
  Edge createEdge(GraphMLParseContext ctx, Node source, Node target);
}
