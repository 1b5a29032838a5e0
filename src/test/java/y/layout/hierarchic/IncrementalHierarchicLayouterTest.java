/*
 * Exercises IncrementalHierarchicLayouter and its layerers and sequencer on small graphs. The
 * helpers create nodes 20, 30 or 40 wide and 30 high. They check that edge paths start and end at
 * the node centres' x and run strictly monotone in y, count upward edges, and sample segments for
 * passes through node interiors. The tests cover edge direction, crossings, layering constraints,
 * layer widths, group placement in the sequencer, port constraints and vertical alignment of
 * chains.
 */
package y.layout.hierarchic;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.hierarchic.incremental.GroupingSupport;
import y.util.DataProviderAdapter;
import y.util.DataProviders;
import y.util.Maps;

public class IncrementalHierarchicLayouterTest {
  private static Node[] nodes(DefaultLayoutGraph g, int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      // Widths cycle 20, 30, 40 by index, so nodes in one layer differ in size; all are 30 high.
      g.setSize(v[i], 20 + 10 * (i % 3), 30);
    }
    return v;
  }

  /** Number of edges whose path runs upward; fails if a path is not monotone or misses its end nodes. */
  private static int checkLayout(DefaultLayoutGraph g) {
    int upward = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      YPoint[] p = g.getPath(e).toArray();
      assertEquals(g.getCenterX(e.source()), p[0].x, 1e-9);
      assertEquals(g.getCenterX(e.target()), p[p.length - 1].x, 1e-9);
      // Direction is the sign of the vertical distance between the end node centres. It must not
      // be zero, so the ends may not share a layer, and every segment must move strictly in that
      // direction.
      double dir = Math.signum(g.getCenterY(e.target()) - g.getCenterY(e.source()));
      assertTrue(dir != 0);
      for (int i = 1; i < p.length; i++) {
        assertTrue((p[i].y - p[i - 1].y) * dir > 0);
      }
      // An edge whose target ends above its source counts as upward, as the reversed edge of a
      // cycle does.
      upward += dir < 0 ? 1 : 0;
    }
    // Pairwise check that no two node rectangles intersect.
    for (NodeCursor a = g.nodes(); a.ok(); a.next()) {
      for (NodeCursor b = g.nodes(); b.ok(); b.next()) {
        assertTrue(a.node() == b.node() || !YRectangle.intersects(g.getRectangle(a.node()), g.getRectangle(b.node())));
      }
    }
    return upward;
  }

  /** Fails if a path runs through the inside of a node (checked at points along each segment). */
  private static void assertNoEdgeThroughNodes(DefaultLayoutGraph g) {
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      YPoint[] p = g.getPath(ec.edge()).toArray();
      for (int i = 1; i < p.length; i++) {
        // Samples 99 interior points per segment; the 1e-6 margin lets paths run along a node
        // border.
        for (int k = 1; k < 100; k++) {
          double x = p[i - 1].x + (p[i].x - p[i - 1].x) * k / 100;
          double y = p[i - 1].y + (p[i].y - p[i - 1].y) * k / 100;
          for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            YRectangle r = g.getRectangle(nc.node());
            assertFalse(x > r.x + 1e-6 && x < r.x + r.width - 1e-6 && y > r.y + 1e-6 && y < r.y + r.height - 1e-6);
          }
        }
      }
    }
  }

  @Test
  public void edgesPointDownwardAndReversedEdgesKeepTheirDirection() {
    DefaultLayoutGraph dag = new DefaultLayoutGraph();
    Node[] v = nodes(dag, 6);
    dag.createEdge(v[0], v[1]);
    dag.createEdge(v[1], v[2]);
    dag.createEdge(v[0], v[2]);
    dag.createEdge(v[3], v[2]);
    dag.createEdge(v[0], v[4]);
    dag.createEdge(v[4], v[5]);
    dag.createEdge(v[5], v[2]);
    new IncrementalHierarchicLayouter().doLayout(dag);
    // The DAG needs no upward edge.
    assertEquals(0, checkLayout(dag));

    DefaultLayoutGraph cyclic = new DefaultLayoutGraph();
    v = nodes(cyclic, 4);
    Edge e01 = cyclic.createEdge(v[0], v[1]);
    cyclic.createEdge(v[1], v[2]);
    cyclic.createEdge(v[2], v[0]);
    cyclic.createEdge(v[2], v[3]);
    new IncrementalHierarchicLayouter().doLayout(cyclic);
    // One edge of the cycle must run upward, yet the edge v0 to v1 keeps its direction in the
    // graph afterwards.
    assertEquals(1, checkLayout(cyclic));
    assertSame(v[0], e01.source());
  }

  @Test
  public void sequencerLeavesNoCrossingsInAPlanarLattice() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 11);
    // layers: v[5] | v[8] v[2] v[6] | v[3] v[10] v[0] v[7] | v[1] v[9] v[4], created in scrambled order
    Node[] b = {v[8], v[2], v[6]};
    Node[] c = {v[3], v[10], v[0], v[7]};
    Node[] d = {v[1], v[9], v[4]};
    // Builds the lattice: v5 feeds the middle layer, each node b[i] feeds c[i] and c[i + 1], and
    // c[i] and c[i + 1] both feed d[i].
    for (int i = 2; i >= 0; i--) {
      g.createEdge(b[i], c[i + 1]);
      g.createEdge(c[i + 1], d[i]);
      g.createEdge(v[5], b[(i + 1) % 3]);
      g.createEdge(c[i], d[i]);
      g.createEdge(b[i], c[i]);
    }
    new IncrementalHierarchicLayouter().doLayout(g);
    for (EdgeCursor e = g.edges(); e.ok(); e.next()) {
      for (EdgeCursor f = g.edges(); f.ok(); f.next()) {
        Edge a = e.edge();
        Edge o = f.edge();
        // Edges whose sources share a layer cross when their sources and their targets are in
        // opposite order, which makes the product of the two x differences negative; a shared end
        // makes it zero and passes.
        if (g.getCenterY(a.source()) == g.getCenterY(o.source())) {
          assertFalse((g.getCenterX(a.source()) - g.getCenterX(o.source()))
              * (g.getCenterX(a.target()) - g.getCenterX(o.target())) < 0);
        }
      }
    }
  }

  @Test
  public void constraintLayererHonoursConstraintsAndRejectsCircularOnes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 8);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[2], v[3]);
    g.createEdge(v[0], v[4]);
    ConstraintLayerer.ConstraintFactory cf = ConstraintLayerer.createConstraintFactory(g);
    // Puts v3 on top with v6 beside it, v0 at the bottom, v5 below v1, and v7 above v4 with
    // minimum distance 2, which the test checks as more than 100 in y.
    cf.addPlaceNodeAtTopConstraint(v[3]);
    cf.addPlaceNodeInSameLayerConstraint(v[6], v[3]);
    cf.addPlaceNodeAtBottomConstraint(v[0]);
    cf.addPlaceNodeBelowConstraint(v[1], v[5]);
    cf.addPlaceNodeAboveConstraint(v[4], v[7], 2);
    new IncrementalHierarchicLayouter().doLayout(g);
    for (int i = 0; i < 8; i++) {
      if (i != 3 && i != 6) {
        assertTrue(g.getCenterY(v[i]) > g.getCenterY(v[3]));
      }
      if (i != 0) {
        assertTrue(g.getCenterY(v[i]) < g.getCenterY(v[0]));
      }
    }
    assertEquals(g.getCenterY(v[3]), g.getCenterY(v[6]), 0);
    assertTrue(g.getCenterY(v[5]) > g.getCenterY(v[1]));
    assertTrue(g.getCenterY(v[7]) < g.getCenterY(v[4]) - 100);

    // The first factory is disposed before a second one is created for the same graph.
    cf.dispose();
    cf = ConstraintLayerer.createConstraintFactory(g);
    // v6 below v5, v7 below v6 and v5 below v7 form a cycle, so the layout must fail with
    // IllegalArgumentException.
    cf.addPlaceNodeBelowConstraint(v[5], v[6]);
    cf.addPlaceNodeBelowConstraint(v[6], v[7]);
    cf.addPlaceNodeBelowConstraint(v[7], v[5]);
    try {
      new IncrementalHierarchicLayouter().doLayout(g);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void leanLayersLayererKeepsLayersWithinPreferredWidth() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 8);
    // v0 and v1 both point to each of v2 to v7, so six nodes would share one layer unless the
    // layerer splits them into layers of at most three.
    for (int i = 2; i < 8; i++) {
      g.createEdge(v[0], v[i]);
      g.createEdge(v[1], v[i]);
    }
    LeanLayersLayerer lean = new LeanLayersLayerer();
    lean.setPreferredLayerWidth(3);
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.setLayerer(lean);
    layouter.doLayout(g);
    for (int i = 0; i < 8; i++) {
      int sameLayer = 0;
      for (int j = 0; j < 8; j++) {
        sameLayer += g.getCenterY(v[i]) == g.getCenterY(v[j]) ? 1 : 0;
      }
      assertTrue(sameLayer <= 3);
    }
    assertEquals(0, checkLayout(g));
  }

  @Test
  public void leanLayersLayererBreaksCyclesInItsDefaultMode() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 6);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    Edge back = g.createEdge(v[2], v[0]);
    for (int i = 3; i < 6; i++) {
      g.createEdge(v[2], v[i]);
    }
    LeanLayersLayerer lean = new LeanLayersLayerer();
    // With a preferred width of 2, the four successors of v2 must spread over several layers while
    // the cycle v0, v1, v2 is broken.
    lean.setPreferredLayerWidth(2);
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.setLayerer(lean);
    layouter.doLayout(g);
    assertEquals(1, checkLayout(g));
    // The back edge v2 to v0 keeps its direction, and v2 lies below v0, so it is the one upward
    // edge.
    assertSame(v[2], back.source());
    assertTrue(g.getCenterY(v[2]) > g.getCenterY(v[0]));
    for (int i = 0; i < 6; i++) {
      int sameLayer = 0;
      for (int j = 0; j < 6; j++) {
        sameLayer += g.getCenterY(v[i]) == g.getCenterY(v[j]) ? 1 : 0;
      }
      assertTrue(sameLayer <= 2);
    }
  }

  /** Orders two layers (upper nodes first) joined by the edges {s0, t0, s1, t1, ...}; group 0 or 1 per node. */
  private static NodeList[] sequence(ClassicLayerSequencer s, int upper, int[] edges, Integer[] groups) {
    // Nodes below index upper go to layer 0 and the rest to layer 1; edges are read as pairs of
    // node indices, and a null group entry marks a node in no group.
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, groups.length);
    NodeMap layer = Maps.createHashedNodeMap();
    NodeMap group = Maps.createHashedNodeMap();
    for (int i = 0; i < v.length; i++) {
      layer.setInt(v[i], i < upper ? 0 : 1);
      group.set(v[i], groups[i]);
    }
    for (int i = 0; i < edges.length; i += 2) {
      g.createEdge(v[edges[i]], v[edges[i + 1]]);
    }
    // getLayers reads the groups from the graph under GROUP_KEY and is told there are 2 layers.
    g.addDataProvider(ClassicLayerSequencer.GROUP_KEY, group);
    return s.getLayers(g, layer, 2);
  }

  @Test
  public void sequencerPlacesNonMembersBesideTheirGroup() {
    Integer o = new Integer(0);
    Integer i = new Integer(1);
    ClassicLayerSequencer s = new ClassicLayerSequencer();
    // the middle node has no group value: it is no member of group 0
    NodeList[] rows = sequence(s, 3, new int[] {0, 3, 1, 4, 2, 5}, new Integer[] {null, null, null, o, null, o});
    Node[] lower = rows[1].toNodeArray();
    // The middle of the three lower slots must not hold node 4, the non-member.
    assertTrue(lower[1].index() != 4);

    // Nine nodes: 0 to 2 are upper and 3 to 8 lower; nodes 4, 6 and 8 form group 1, and the edge 1
    // to 5 appears twice.
    rows = sequence(s, 3, new int[] {0, 7, 2, 3, 0, 6, 1, 4, 1, 5, 1, 5, 2, 3, 2, 6, 1, 8, 0, 4, 1, 4, 0, 3},
        new Integer[] {null, null, null, null, i, null, i, null, i});
    assertTrue(s.getRecentCrossingNumber() <= 2);
    lower = rows[1].toNodeArray();
    int first = 6;
    int last = 0;
    // Finds the first and last slot holding an even-indexed lower node (4, 6 or 8); a span of 2
    // means the three members sit side by side.
    for (int k = 0; k < 6; k++) {
      if (lower[k].index() % 2 == 0) {
        first = Math.min(first, k);
        last = k;
      }
    }
    assertEquals(2, last - first);
  }

  @Test
  public void onePortConstraintKeyAloneAllowsParallelEdges() {
    // k = 0 gives one of two parallel edges a SOUTH source constraint and k = 1 a NORTH target
    // constraint; only the matching key is registered each time.
    for (int k = 0; k < 2; k++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node[] v = nodes(g, 2);
      EdgeMap pc = Maps.createHashedEdgeMap();
      pc.set(g.createEdge(v[0], v[1]), PortConstraint.create(k == 0 ? PortConstraint.SOUTH : PortConstraint.NORTH));
      g.createEdge(v[0], v[1]);
      g.addDataProvider(k == 0 ? PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY
          : PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, pc);
      new IncrementalHierarchicLayouter().doLayout(g);
      assertEquals(0, checkLayout(g));
    }
  }

  @Test
  public void leanLayersLayererWithoutEnhancedDistribution() {
    // cycles: the edges against the layering are reversed and reported
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 5);
    for (int i = 0; i < 5; i++) {
      // A five-cycle plus the chord v3 to v1 gives two cycles to break.
      g.createEdge(v[i], v[(i + 1) % 5]);
    }
    g.createEdge(v[3], v[1]);
    // Called outside the layouter, the layerer is given a GroupingSupport as a constant provider.
    g.addDataProvider("groupingSupport", DataProviders.createConstantDataProvider(new GroupingSupport(g)));
    LeanLayersLayerer lean = new LeanLayersLayerer();
    lean.setUseEnhancedDistribution(false);
    NodeMap layer = Maps.createHashedNodeMap();
    EdgeList reversed = new EdgeList();
    lean.assignNodeLayer(g, layer, reversed);
    // Two edges are reported as reversed, and afterwards every edge, in its current direction,
    // runs from a lower to a higher layer.
    assertEquals(2, reversed.size());
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertTrue(layer.getInt(ec.edge().source()) < layer.getInt(ec.edge().target()));
    }

    // port group ids are read from the edges
    g = new DefaultLayoutGraph();
    v = nodes(g, 4);
    for (int i = 1; i < 4; i++) {
      g.createEdge(v[0], v[i]);
      g.createEdge(v[i - 1], v[i]);
    }
    // The source group id is the source node, so all edges leaving one node share a group.
    g.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, new DataProviderAdapter() {
      public Object get(Object edge) {
        return ((Edge) edge).source();
      }
    });
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.setLayerer(lean);
    layouter.doLayout(g);
    assertEquals(0, checkLayout(g));
  }

  @Test
  public void longEdgesPassNoNode() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 4);
    // v0 to v3 spans the layer of v1 and must not run through any node.
    g.createEdge(v[2], v[3]);
    g.createEdge(v[0], v[3]);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[3]);
    new IncrementalHierarchicLayouter().doLayout(g);
    assertEquals(0, checkLayout(g));
    assertNoEdgeThroughNodes(g);
  }

  @Test
  public void edgeWithinALayerGoesRoundTheNodesBetweenItsEnds() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 4);
    for (int i = 1; i < 4; i++) {
      g.createEdge(v[0], v[i]);
    }
    g.createEdge(v[1], v[3]);
    // v1 and v3 share a layer, and the asserts require v2 in that layer and between them, so the
    // edge v1 to v3 has to route round v2.
    ConstraintLayerer.createConstraintFactory(g).addPlaceNodeInSameLayerConstraint(v[1], v[3]);
    new IncrementalHierarchicLayouter().doLayout(g);
    assertEquals(g.getCenterY(v[1]), g.getCenterY(v[3]), 0);
    assertEquals(g.getCenterY(v[1]), g.getCenterY(v[2]), 0);
    assertTrue((g.getCenterX(v[2]) - g.getCenterX(v[1])) * (g.getCenterX(v[3]) - g.getCenterX(v[2])) > 0);
    assertNoEdgeThroughNodes(g);
  }

  @Test
  public void detoursOfFarSidePortsClearTheirNode() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 4);
    EdgeMap spc = Maps.createHashedEdgeMap();
    EdgeMap tpc = Maps.createHashedEdgeMap();
    // A NORTH source port on v0 and a SOUTH target port on v1 face away from the other end, so
    // these edges must leave and enter without crossing their own node.
    spc.set(g.createEdge(v[0], v[2]), PortConstraint.create(PortConstraint.NORTH));
    g.createEdge(v[0], v[3]);
    tpc.set(g.createEdge(v[0], v[1]), PortConstraint.create(PortConstraint.SOUTH));
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, spc);
    g.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tpc);
    new IncrementalHierarchicLayouter().doLayout(g);
    assertNoEdgeThroughNodes(g);
  }

  @Test
  public void simplexDrawerPutsChainsOnVerticalLines() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 7);
    for (int i = 1; i < 7; i++) {
      // Indices 1 and 2 start at v0 and the others at v[i - 2], giving the chains v0, v1, v3, v5
      // and v0, v2, v4, v6.
      g.createEdge(v[i <= 2 ? 0 : i - 2], v[i]);
    }
    new IncrementalHierarchicLayouter().doLayout(g);
    assertEquals(g.getCenterX(v[1]), g.getCenterX(v[3]), 1e-9);
    assertEquals(g.getCenterX(v[1]), g.getCenterX(v[5]), 1e-9);
    assertEquals(g.getCenterX(v[2]), g.getCenterX(v[4]), 1e-9);
    assertEquals(g.getCenterX(v[2]), g.getCenterX(v[6]), 1e-9);
    // The two chains stay at least 30 apart horizontally.
    assertTrue(g.getCenterX(v[2]) - g.getCenterX(v[1]) >= 30);
  }
}
