package y.algo;

import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

/**
 * Operations on directed trees.
 */
public class Trees {
  private Trees() {
  }

  /**
   * Returns a node without incoming edges (the root of a directed tree), or the first node if every node has
   * one; null only for an empty graph.
   */
  public static Node getRoot(Graph graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() == 0) {
        return nc.node();
      }
    }
    return graph.firstNode();
  }
}
