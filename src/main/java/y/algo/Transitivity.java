package y.algo;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Transitive closure of directed graphs.
 */
public class Transitivity {
  private Transitivity() {
  }

  /**
   * Adds an edge u&rarr;v for every node v != u reachable from u that is not already a direct successor of u.
   */
  public static void transitiveClosure(Graph graph) {
    NodeList sources = new NodeList();
    NodeList targets = new NodeList();
    int[] mark = new int[graph.N()];
    Node[] queue = new Node[graph.N()];
    int stamp = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node u = nc.node();
      stamp++;
      mark[u.index()] = stamp;
      int tail = 0;
      queue[tail++] = u;
      for (int head = 0; head < tail; head++) {
        for (Edge e = queue[head].firstOutEdge(); e != null; e = e.nextOutEdge()) {
          Node w = e.target();
          if (mark[w.index()] != stamp) {
            mark[w.index()] = stamp;
            queue[tail++] = w;
            if (head > 0) {
              sources.add(u);
              targets.add(w);
            }
          }
        }
      }
    }
    while (!sources.isEmpty()) {
      graph.createEdge(sources.popNode(), targets.popNode());
    }
  }
}
