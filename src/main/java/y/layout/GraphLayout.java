package y.layout;

/**
 * Access to the layout information of the nodes and edges of a graph.
 */
public interface GraphLayout {
  /** Returns the layout of the given node. */
  NodeLayout getNodeLayout(Object node);

  /** Returns the layout of the given edge. */
  EdgeLayout getEdgeLayout(Object edge);
}
