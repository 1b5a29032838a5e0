package y.layout.hierarchic;

import y.base.EdgeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Assigns the nodes of a graph to layers.
 */
public interface Layerer {
  /**
   * Writes a 0-based layer to <code>layer</code> for every node and returns the number of layers.
   * Edges that would point upward are reversed in the graph and appended to <code>reversedEdges</code>.
   */
  int assignNodeLayer(LayoutGraph graph, NodeMap layer, EdgeList reversedEdges);
}
