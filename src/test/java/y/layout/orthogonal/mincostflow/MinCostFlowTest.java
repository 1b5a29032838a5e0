package y.layout.orthogonal.mincostflow;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;

public class MinCostFlowTest {
  private Graph g = new Graph();
  private EdgeMap lower = g.createEdgeMap(), cap = g.createEdgeMap(), cost = g.createEdgeMap();

  /**
   * lo, c and k are the lower bound, capacity and cost of the new edge.
   */
  private Edge edge(Node v, Node w, int lo, int c, int k) {
    Edge e = g.createEdge(v, w);
    lower.setInt(e, lo);
    cap.setInt(e, c);
    cost.setInt(e, k);
    return e;
  }

  // s supplies 4, b and t demand 1 and 3; a->t must carry at least 2, a->b has cost -1.
  // Worked by hand: cost = 19 - 3*f(s,a) + 3*f(a,t), f(s,a) <= 3, f(a,t) >= 2  ->  16.
  @Test
  public void minimumCostWithLowerBoundAndNegativeCost() {
    Node s = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
    Edge[] e = {edge(s, a, 0, 3, 2), edge(s, b, 0, 3, 4), edge(a, b, 0, 2, -1), edge(a, t, 2, 2, 3),
        edge(b, t, 0, 4, 1)};
    NodeMap balance = g.createNodeMap();
    balance.setInt(s, 4);
    balance.setInt(b, -1);
    balance.setInt(t, -3);
    EdgeMap flow = g.createEdgeMap();
    MinCostFlow mcf = new MinCostFlow();
    mcf.setCheckNegativeCycles(true); // must not take flow held at a lower bound for a cycle
    assertEquals(16, mcf.computeMinCostFlow(g, lower, cap, cost, balance, flow, g.createNodeMap()));
    // These are the flows of s-a, s-b, a-b, a-t and b-t. Node a takes in 3 and sends out 3, and
    // the cost is 3*2 + 1*4 + 1*(-1) + 2*3 + 1*1 = 16.
    int[] expected = {3, 1, 1, 2, 1};
    for (int i = 0; i < e.length; i++) {
      assertEquals(expected[i], flow.getInt(e[i]));
    }
    assertEquals(a, e[2].source()); // graph restored: negative-cost edge turned back, helper edges gone
    assertEquals(5, g.E());
  }

  @Test
  public void zeroCostsStillAvoidHelperEdges() {
    Node s = g.createNode(), a = g.createNode(), t = g.createNode();
    // lower and cost stay unset for these edges, so the flow of 3 runs along both edges at cost 0.
    Edge[] e = {edge(s, a, 0, 5, 0), edge(a, t, 0, 5, 0)};
    NodeMap balance = g.createNodeMap();
    balance.setInt(s, 3);
    balance.setInt(t, -3);
    EdgeMap flow = g.createEdgeMap();
    assertEquals(0, new MinCostFlow().computeMinCostFlow(g, lower, cap, cost, balance, flow, g.createNodeMap()));
    assertEquals(3, flow.getInt(e[0]));
    assertEquals(3, flow.getInt(e[1]));
  }
}
