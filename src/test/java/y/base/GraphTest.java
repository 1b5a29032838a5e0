/*
 * Exercises Graph bookkeeping. Node and edge indices must stay 0..n-1 in iteration order through
 * hide, unhide and removal, and removing the cursor's edge must not end iteration. Maps must keep
 * their values across clear and removal, and sortEdges must order out-edges stably.
 */
package y.base;

import static org.junit.Assert.*;

import java.util.Comparator;
import org.junit.Test;

public class GraphTest {
  /**
   * Each index must equal its iteration position, and N() and E() must equal the counts visited.
   */
  private static void assertContiguous(Graph g) {
    int i = 0;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next(), i++) {
      assertEquals(i, nc.node().index());
    }
    assertEquals(g.N(), i);
    i = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next(), i++) {
      assertEquals(i, ec.edge().index());
    }
    assertEquals(g.E(), i);
  }

  @Test
  public void indicesStayContiguousAfterHideRemoveAndReinsert() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c), ca = g.createEdge(c, a);
    g.hide(b);
    assertContiguous(g);
    // Hiding b hides ab and bc with it, leaving only ca, and a hidden edge reports no graph.
    assertEquals(1, g.E());
    assertNull(ab.getGraph());
    g.unhide(b);
    g.unhide(ab);
    g.unhide(bc);
    assertContiguous(g);
    // The unhidden b is appended after a and c, so it takes index 2.
    assertEquals(2, b.index());
    assertSame(b, a.firstOutEdge().target());
    Edge last = g.createEdge(a, c);
    g.removeEdge(last);
    // Removing the newest edge leaves the older indices unchanged.
    assertEquals(0, ca.index());
    assertEquals(2, bc.index());
    g.removeNode(a);
    assertContiguous(g);
    // Removing a also removes ab and ca, so only bc is left.
    assertEquals(1, g.E());
  }

  @Test
  public void removingCurrentEdgeKeepsIncidentCursorGoing() {
    Graph g = new Graph();
    Node a = g.createNode();
    for (int i = 0; i < 3; i++) {
      g.createEdge(a, g.createNode());
    }
    int seen = 0;
    for (EdgeCursor ec = a.outEdges(); ec.ok(); ec.next(), seen++) {
      g.removeEdge(ec.edge());
    }
    assertEquals(3, seen);
    assertEquals(0, a.outDegree());
    assertContiguous(g);
  }

  @Test
  public void mapsAcceptLaterNodesAndSurviveClear() {
    Graph g = new Graph();
    NodeMap m = g.createNodeMap();
    g.clear();
    Node n = g.createNode();
    // A map made before clear still answers for a later node, defaulting to false, null and 0.
    assertFalse(m.getBool(n));
    assertNull(m.get(n));
    assertEquals(0, m.getInt(n));
    m.setInt(n, 4);
    assertEquals(new Integer(4), m.get(n));
    EdgeMap em = g.createEdgeMap();
    Edge e = g.createEdge(n, g.createNode());
    em.setDouble(e, 1.5);
    g.removeEdge(e);
    assertEquals(1.5, em.getDouble(e), 0);
  }

  @Test
  public void sortEdgesIsStableAndSkipsNullComparator() {
    Graph g = new Graph();
    Node s = g.createNode();
    final NodeMap key = g.createNodeMap();
    Edge[] out = new Edge[6];
    for (int i = 0; i < out.length; i++) {
      Node t = g.createNode();
      key.setInt(t, i % 2);
      out[i] = g.createEdge(s, t);
      g.createEdge(t, s);
    }
    Edge firstIn = s.firstInEdge();
    g.sortEdges(null, new Comparator() {
      public int compare(Object o1, Object o2) {
        // Sorts descending by key, so odd i (key 1) come first; equal keys keep creation order,
        // giving 1, 3, 5, 0, 2, 4.
        return key.getInt(((Edge) o2).target()) - key.getInt(((Edge) o1).target());
      }
    });
    int[] expected = {1, 3, 5, 0, 2, 4};
    EdgeCursor ec = s.outEdges();
    for (int i = 0; i < expected.length; i++, ec.next()) {
      assertSame(out[expected[i]], ec.edge());
    }
    // The null in-edge comparator leaves the order of s's in-edges untouched.
    assertSame(firstIn, s.firstInEdge());
  }
}
