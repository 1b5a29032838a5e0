package y.algo;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

/**
 * Structural tests on graphs.
 */
public class GraphChecker {
  private GraphChecker() {
  }

  /**
   * Returns whether the graph has no directed cycle; a self-loop counts as a cycle.
   */
  public static boolean isAcyclic(Graph graph) {
    int[] indeg = new int[graph.N()];
    Node[] queue = new Node[graph.N()];
    int tail = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      indeg[v.index()] = v.inDegree();
      if (indeg[v.index()] == 0) {
        queue[tail++] = v;
      }
    }
    for (int head = 0; head < tail; head++) {
      for (Edge e = queue[head].firstOutEdge(); e != null; e = e.nextOutEdge()) {
        if (--indeg[e.target().index()] == 0) {
          queue[tail++] = e.target();
        }
      }
    }
    return tail == graph.N();
  }
}
