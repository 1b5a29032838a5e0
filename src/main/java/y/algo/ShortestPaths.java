package y.algo;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.util.pq.BHeapDoubleNodePQ;

/**
 * Shortest paths with non-negative edge costs (Dijkstra).
 */
public class ShortestPaths {
  private ShortestPaths() {
  }

  /**
   * Returns an edge cost array (by edge index) holding 1 for every edge.
   */
  public static double[] uniformCost(Graph graph) {
    double[] cost = new double[graph.E()];
    java.util.Arrays.fill(cost, 1.0);
    return cost;
  }

  /**
   * Returns the edges of a cheapest path from <code>s</code> to <code>t</code>, empty if there is none.
   * @param directed whether edges may be used from source to target only
   * @param cost non-negative edge costs by edge index
   */
  public static EdgeList singleSourceSingleSink(Graph graph, Node s, Node t, boolean directed, double[] cost) {
    Edge[] pred = new Edge[graph.N()];
    singleSourceSingleSink(graph, s, t, directed, cost, pred);
    return constructEdgePath(s, t, pred);
  }

  /**
   * Returns the cost of a cheapest path from <code>s</code> to <code>t</code> (positive infinity if there is
   * none) and stores in <code>pred</code> (by node index) the last edge of the cheapest path found to each node.
   */
  public static double singleSourceSingleSink(Graph graph, Node s, Node t, boolean directed, double[] cost,
                                              Edge[] pred) {
    double[] dist = new double[graph.N()];
    boolean[] done = new boolean[graph.N()];
    java.util.Arrays.fill(dist, Double.POSITIVE_INFINITY);
    java.util.Arrays.fill(pred, null);
    BHeapDoubleNodePQ queue = new BHeapDoubleNodePQ(graph);
    dist[s.index()] = 0;
    queue.add(s, 0);
    while (!queue.isEmpty()) {
      Node v = queue.removeMin();
      done[v.index()] = true;
      if (v == t) {
        break;
      }
      for (int pass = 0; pass < (directed ? 1 : 2); pass++) {
        for (Edge e = pass == 0 ? v.firstOutEdge() : v.firstInEdge(); e != null;
             e = pass == 0 ? e.nextOutEdge() : e.nextInEdge()) {
          Node w = e.opposite(v);
          double d = dist[v.index()] + cost[e.index()];
          if (!done[w.index()] && d < dist[w.index()]) {
            if (dist[w.index()] != Double.POSITIVE_INFINITY) {
              queue.remove(w);
            }
            dist[w.index()] = d;
            pred[w.index()] = e;
            queue.add(w, d);
          }
        }
      }
    }
    return dist[t.index()];
  }

  /**
   * Returns the path from <code>s</code> to <code>t</code> given by the predecessor edges <code>pred</code>
   * (by node index), empty if <code>t</code> was not reached.
   */
  public static EdgeList constructEdgePath(Node s, Node t, Edge[] pred) {
    EdgeList path = new EdgeList();
    for (Node v = t; v != s && pred[v.index()] != null; v = pred[v.index()].opposite(v)) {
      path.addFirst(pred[v.index()]);
    }
    return path;
  }
}
