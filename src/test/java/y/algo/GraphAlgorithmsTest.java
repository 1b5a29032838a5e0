package y.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;

public class GraphAlgorithmsTest {
  private Graph g = new Graph();

  private Node[] nodes(int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
    }
    return v;
  }

  // the first (shortest) path s-a-c-t blocks c; the maximum needs s-b-c-a-d-t, undoing a->c
  @Test
  public void maxFlowUndoesBlockingPath() {
    Node[] v = nodes(6); // s a b c d t
    int[][] arcs = {{0, 1}, {0, 2}, {1, 3}, {1, 4}, {2, 3}, {3, 5}, {4, 5}};
    EdgeMap cap = g.createEdgeMap();
    for (int i = 0; i < arcs.length; i++) {
      cap.setInt(g.createEdge(v[arcs[i][0]], v[arcs[i][1]]), 1);
    }
    EdgeMap flow = g.createEdgeMap();
    // With capacity 1 everywhere the two unit paths are s-a-d-t and s-b-c-t.
    assertEquals(2, NetworkFlows.calcMaxFlow(g, v[0], v[5], cap, flow));
    assertEquals(0, flow.getInt(v[1].getEdgeTo(v[3])));
    assertEquals(1, flow.getInt(v[1].getEdgeTo(v[4])));
  }

  // a0 b1 c2 d4 fixed by the chain; e pays 1*(e-a) + 5*(d-e), best at e = 3: 1+1+2+3+5 = 12;
  // separate component g->h of length 3, weight 2: 6
  @Test
  public void simplexRankingIsOptimal() {
    // Each arc row is source, target, minimum length and weight.
    Node[] v = nodes(7); // a b c d e g h
    int[][] arcs = {{0, 1, 1, 1}, {1, 2, 1, 1}, {2, 3, 2, 1}, {0, 4, 1, 1}, {4, 3, 1, 5}, {5, 6, 3, 2}};
    EdgeMap len = g.createEdgeMap(), weight = g.createEdgeMap(), tight = g.createEdgeMap();
    for (int i = 0; i < arcs.length; i++) {
      Edge e = g.createEdge(v[arcs[i][0]], v[arcs[i][1]]);
      len.setInt(e, arcs[i][2]);
      weight.setInt(e, arcs[i][3]);
    }
    NodeMap rank = g.createNodeMap();
    // Each step e moves up saves 5 on e->d and costs 1 on a->e, so e ends as close to d as length
    // 1 allows.
    assertEquals(18, RankAssignments.simplex(g, rank, weight, len));
    // g gets 0, and h lies exactly its length 3 above it.
    int[] expected = {0, 1, 2, 4, 3, 0, 3};
    for (int i = 0; i < v.length; i++) {
      assertEquals(expected[i], rank.getInt(v[i]));
    }
    // from a given feasible ranking (e at 1, all apart by 10) and a marked tight tree
    int[] start = {0, 1, 2, 4, 1, 10, 13};
    for (int i = 0; i < v.length; i++) {
      rank.setInt(v[i], start[i]);
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      // Marks every edge except e->d, the only edge not tight at the start (rank gap 3, length 1).
      // All marked edges have a gap equal to their length.
      tight.setBool(ec.edge(), ec.edge().target() != v[3] || ec.edge().source() == v[2]);
    }
    assertEquals(18, RankAssignments.simplex(g, rank, weight, len, tight, null, true, Long.MAX_VALUE));
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Only feasibility is checked here, because other optimal rankings exist; the g-h component,
      // for example, may stay shifted at no extra cost.
      assertTrue(rank.getInt(e.target()) - rank.getInt(e.source()) >= len.getInt(e));
    }
    assertEquals(3, rank.getInt(v[4]));
  }

  @Test
  public void topologicalOrderAndCycleCheck() {
    Node[] v = nodes(5);
    // The arcs force 4 before 3, 3 before 1 and 2, and both of those before 0.
    int[][] arcs = {{3, 1}, {1, 0}, {4, 3}, {3, 2}, {2, 0}, {4, 1}};
    for (int i = 0; i < arcs.length; i++) {
      g.createEdge(v[arcs[i][0]], v[arcs[i][1]]);
    }
    NodeMap pos = g.createNodeMap();
    NodeOrders.toNodeMap(NodeOrders.topological(g), pos);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertTrue(pos.getInt(ec.edge().source()) < pos.getInt(ec.edge().target()));
    }
    assertTrue(GraphChecker.isAcyclic(g));
    // 0->4 closes the cycle 4->3->1->0->4.
    Edge back = g.createEdge(v[0], v[4]);
    assertFalse(GraphChecker.isAcyclic(g));
    g.removeEdge(back);
    // A self-loop alone counts as a cycle.
    g.createEdge(v[2], v[2]);
    assertFalse(GraphChecker.isAcyclic(g));
  }

  // square a-b-c-d with diagonal a-c; costs 1, 4, 2, 3 around and 2 on the diagonal: tree a-b, a-c, c-d = 5
  @Test
  public void minimumSpanningTree() {
    Node[] v = nodes(4);
    // Rows are endpoints and cost. a-d at 3 and b-c at 4 stay out of the tree.
    int[][] arcs = {{0, 1, 1}, {1, 2, 4}, {2, 3, 2}, {3, 0, 3}, {2, 0, 2}};
    EdgeMap cost = g.createEdgeMap();
    for (int i = 0; i < arcs.length; i++) {
      cost.setDouble(g.createEdge(v[arcs[i][0]], v[arcs[i][1]]), arcs[i][2]);
    }
    EdgeList tree = SpanningTrees.minimum(g, cost);
    double sum = 0;
    for (EdgeCursor ec = tree.edges(); ec.ok(); ec.next()) {
      sum += cost.getDouble(ec.edge());
    }
    assertEquals(3, tree.size());
    assertEquals(5, sum, 0);
    assertFalse(tree.contains(v[1].getEdge(v[2])));
  }
}
