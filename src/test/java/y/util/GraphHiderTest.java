/*
 * Tests GraphHider on three-node graphs. Hidden elements leave the graph, and the unhide calls
 * bring back only those that are hidden and whose end nodes are present. unhideAll restores
 * everything, and afterwards the node and edge indices are checked along with the counts.
 */
package y.util;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;

public class GraphHiderTest {
  @Test
  public void unhideEdgesSkipsEdgesNotHiddenOrAtHiddenNodesAndUnhideAllRestores() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    Edge ca = g.createEdge(c, a);
    GraphHider hider = new GraphHider(g);
    // Hiding b also takes its two edges out, so with ca hidden as well no edges remain.
    hider.hide(b);
    hider.hide(ca);
    assertEquals(2, g.N());
    assertEquals(0, g.E());

    hider.unhideEdges();            // b's edges stay hidden with b
    assertEquals(1, g.E());
    assertTrue(g.contains(ca));

    Edge ac = g.createEdge(a, c);
    EdgeList list = new EdgeList();
    list.add(ac);
    list.add(ca);
    hider.unhideEdges(list);        // neither is hidden: silently skipped
    assertEquals(2, g.E());

    // Brings back b with ab and bc. Together with ca and the new ac this makes 4 edges. b must
    // then have index 2, and edges must be numbered 0, 1, 2, 3 in cursor order.
    hider.unhideAll();
    assertEquals(3, g.N());
    assertEquals(4, g.E());
    assertEquals(2, b.degree());
    assertEquals(2, b.index());
    int i = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertEquals(i++, ec.edge().index());
    }
  }

  @Test
  public void unhideNodeWithEdgesRestoresOnlyEdgesToVisibleNodes() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ab = g.createEdge(a, b);
    g.createEdge(b, c);
    GraphHider hider = new GraphHider(g);
    hider.hide(b);
    hider.hide(c);
    // With true, b returns with ab. bc stays hidden because c is still hidden, so there is 1 edge.
    hider.unhideNode(b, true);
    assertTrue(g.contains(b));
    assertTrue(g.contains(ab));
    assertEquals(1, g.E());
    hider.hide(b);
    // Hiding b again and then unhideAll must restore b, c and both of their edges.
    hider.unhideAll();
    assertEquals(2, g.E());
  }
}
