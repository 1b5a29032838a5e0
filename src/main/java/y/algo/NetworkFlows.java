/*
 * Computes a maximum flow by repeated breadth-first searches over the residual graph, where an
 * edge can be crossed forward while its flow is below capacity and backward while its flow is
 * positive. Each search that reaches the sink yields a path, and the path's bottleneck amount is
 * pushed along it. Capacities and flows are kept in arrays indexed by edge index and copied to the
 * flow map only at the end.
 */
package y.algo;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;

/**
 * Flows in networks.
 */
public class NetworkFlows {
  private NetworkFlows() {
  }

  /**
   * Computes a maximum flow from <code>source</code> to <code>sink</code> along shortest augmenting paths
   * (Edmonds-Karp).
   * @param capacity edge capacities (getInt)
   * @param flow receives the flow on every edge (setInt)
   * @return the value of the maximum flow
   */
  public static int calcMaxFlow(Graph graph, Node source, Node sink, DataProvider capacity, EdgeMap flow) {
    int[] cap = new int[graph.E()];
    int[] f = new int[graph.E()];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      cap[ec.edge().index()] = capacity.getInt(ec.edge());
    }
    Edge[] pred = new Edge[graph.N()];
    Node[] queue = new Node[graph.N()];
    int total = 0;
    while (true) {
      // Predecessor edges double as visited marks, so they must be cleared before each search.
      java.util.Arrays.fill(pred, null);
      int tail = 0;
      queue[tail++] = source;
      for (int head = 0; head < tail && pred[sink.index()] == null; head++) {
        Node v = queue[head];
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          tail = visit(e, e.target(), f[e.index()] < cap[e.index()], source, pred, queue, tail);
        }
        for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
          tail = visit(e, e.source(), f[e.index()] > 0, source, pred, queue, tail);
        }
      }
      // No residual path reaches the sink, so the current flow is maximal.
      if (pred[sink.index()] == null) {
        break;
      }
      int delta = Integer.MAX_VALUE;
      for (Node v = sink; v != source; ) {
        Edge e = pred[v.index()];
        // A forward edge with capacity 5 and flow 2 allows 3, and a backward edge with flow 4
        // allows 4; delta becomes 3.
        delta = Math.min(delta, e.target() == v ? cap[e.index()] - f[e.index()] : f[e.index()]);
        v = e.opposite(v);
      }
      for (Node v = sink; v != source; ) {
        Edge e = pred[v.index()];
        // Flow rises on edges crossed forward and falls on edges crossed backward.
        f[e.index()] += e.target() == v ? delta : -delta;
        v = e.opposite(v);
      }
      total += delta;
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      flow.setInt(ec.edge(), f[ec.edge().index()]);
    }
    return total;
  }

  private static int visit(Edge e, Node w, boolean residual, Node source, Edge[] pred, Node[] queue, int tail) {
    // The source is never given a predecessor, which keeps it from being queued again and ends the
    // path walks at it.
    if (residual && w != source && pred[w.index()] == null) {
      pred[w.index()] = e;
      queue[tail++] = w;
    }
    return tail;
  }
}
