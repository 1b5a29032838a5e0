/*
 * Tests ParallelEdgeLayoutModule on two 60x60 nodes centred at (0,0) and (200,0), joined by three
 * edges a to b and two edges b to a. Each test calls setUp once to build this graph and get a
 * fresh module, may set options or select edges, then starts the module. It then reads each edge's
 * points through path. The checks cover the spacing of the edges, a scope limited to selected
 * edges, and joined ends.
 */
package y.module;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.view.Graph2D;

public class ParallelEdgeLayoutModuleTest {
  private final Graph2D graph = new Graph2D();
  /**
   * Kept in creation order: indices 0 to 2 go from a to b, indices 3 and 4 go from b to a.
   */
  private final Edge[] edges = new Edge[5];

  /** Three edges a -> b and two edges b -> a, all straight between the centres of 60x60 nodes. */
  private ParallelEdgeLayoutModule setUp() {
    Node a = graph.createNode();
    Node b = graph.createNode();
    graph.setSize(a, 60, 60);
    graph.setSize(b, 60, 60);
    graph.setCenter(a, 0, 0);
    graph.setCenter(b, 200, 0);
    for (int i = 0; i < 5; i++) {
      edges[i] = i < 3 ? graph.createEdge(a, b) : graph.createEdge(b, a);
    }
    return new ParallelEdgeLayoutModule();
  }

  private YPoint[] path(int i) {
    // The tests expect a straight edge to give exactly two points, with the source end first.
    return graph.getPath(edges[i]).toArray();
  }

  @Test
  public void drawsParallelEdgesAtTheLineDistance() {
    setUp().start(graph);
    boolean[] slot = new boolean[5];
    for (int i = 0; i < 5; i++) {
      YPoint[] p = path(i);
      assertEquals(2, p.length);
      assertEquals(p[0].y, p[1].y, 1e-9);
      assertEquals(i < 3 ? 0 : 200, p[0].x, 1e-9);
      // Maps y to a slot with round(y/10)+2, so y values -20, -10, 0, 10 and 20 fill slots 0 to 4.
      // For example, y -10 gives -1+2 = 1. Filling all five means the edges are spaced 10 apart
      // around the centre line, and an offset of 30 would throw an index exception.
      slot[(int) Math.round(p[0].y / 10) + 2] = true;
    }
    assertTrue(slot[0] && slot[1] && slot[2] && slot[3] && slot[4]);
  }

  @Test
  public void scopeSelectedEdgesChangesOnlyThem() {
    ParallelEdgeLayoutModule module = setUp();
    graph.setSelected(edges[1], true);
    graph.setSelected(edges[2], true);
    graph.setSelected(edges[3], true);
    // Only edges 1 to 3 are selected. Edges 0 and 4 must stay on the centre line, and edge 1 must
    // too. Edges 2 and 3 must lie 10 off it, on opposite sides, measured at their ends on a.
    module.getOptionHandler().set("SCOPE", "SELECTED_EDGES");
    module.start(graph);
    assertEquals(0, path(0)[0].y, 1e-9);
    assertEquals(0, path(4)[1].y, 1e-9);
    assertEquals(0, path(1)[0].y, 1e-9);
    assertEquals(10, Math.abs(path(2)[0].y), 1e-9);
    assertEquals(-path(2)[0].y, path(3)[1].y, 1e-9);
    // After the run, no scope data provider may be left registered on the graph.
    assertNull(graph.getDataProvider(y.layout.ParallelEdgeLayouter.SCOPE_DPKEY));
  }

  @Test
  public void joinedEndsMeet() {
    ParallelEdgeLayoutModule module = setUp();
    assertFalse(module.getOptionHandler().isEnabled("JOIN_DISTANCE"));
    module.getOptionHandler().set("JOINS_ENDS", Boolean.TRUE);
    assertTrue(module.getOptionHandler().isEnabled("JOIN_DISTANCE"));
    module.start(graph);
    for (int i = 0; i < 5; i++) {
      YPoint[] p = path(i);
      // s indexes the point at a: the first point for a-to-b edges and the last for b-to-a edges.
      // Every path must meet the two node centres exactly.
      int s = i < 3 ? 0 : p.length - 1;
      assertEquals(new YPoint(0, 0), p[s]);
      assertEquals(new YPoint(200, 0), p[p.length - 1 - s]);
      if (i > 0) {
        assertEquals(4, p.length);
        // Edges 1 to 4 each get two bends. The bend next to a sits at x 50, and the middle segment
        // is horizontal and at least 10 off the centre line.
        assertEquals(50, p[s == 0 ? 1 : 2].x, 1e-9);
        assertTrue(Math.abs(p[1].y) >= 10 && p[1].y == p[2].y);
      }
    }
  }
}
