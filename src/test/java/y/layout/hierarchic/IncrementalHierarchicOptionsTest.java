/*
 * Checks that the incremental hierarchic layouter's configuration options show up in the
 * coordinates it computes. The options covered are edge routing, drawer and sequencer settings,
 * layer alignment, sequence and port constraints, partition grids and grouping. Every test builds
 * its nodes through node() in the one shared graph and registers any data providers the option
 * reads. It then calls doLayout, sometimes repeatedly with changed settings, and inspects node
 * positions and edge paths within small tolerances.
 */
package y.layout.hierarchic;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YInsets;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.incremental.ColumnDescriptor;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.layout.hierarchic.incremental.RowDescriptor;
import y.layout.hierarchic.incremental.SequenceConstraintFactory;
import y.util.DataProviders;
import y.util.Maps;

public class IncrementalHierarchicOptionsTest {
  /**
   * JUnit creates a fresh test instance for every test method, so each test starts from an empty
   * graph.
   */
  private final DefaultLayoutGraph g = new DefaultLayoutGraph();

  /**
   * The node is given a size only; placing it is left to the layouter.
   */
  private Node node(double w, double h) {
    Node v = g.createNode();
    g.setSize(v, w, h);
    return v;
  }

  /**
   * Allows 1e-6 of slack on every side, so rounding in computed coordinates does not fail the
   * check. Example: an inner box at x 10 with width 30 fits a box at x 5 with width 40, because 10
   * >= 5 and 40 <= 45.
   */
  private static boolean inside(YRectangle inner, double x, double y, double w, double h) {
    return inner.x >= x - 1e-6 && inner.y >= y - 1e-6 && inner.x + inner.width <= x + w + 1e-6
        && inner.y + inner.height <= y + h + 1e-6;
  }

  @Test
  public void orthogonalEdgesKeepMinimumFirstAndLastSegments() {
    Node r = node(80, 30);
    Node a = node(20, 30);
    Node b = node(60, 30);
    Node c = node(30, 30);
    g.createEdge(r, a);
    g.createEdge(r, b);
    g.createEdge(a, c);
    g.createEdge(r, c);
    g.createEdge(b, a);
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    // The first segment at the source must be at least 30 long and the last at the target at least
    // 20; the loop below checks both on every edge.
    layouter.getEdgeLayoutDescriptor().setOrthogonallyRouted(true);
    layouter.getEdgeLayoutDescriptor().setMinimumFirstSegmentLength(30);
    layouter.getEdgeLayoutDescriptor().setMinimumLastSegmentLength(20);
    layouter.doLayout(g);
    int bent = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      YPoint[] p = g.getPath(ec.edge()).toArray();
      for (int i = 1; i < p.length; i++) {
        // Under orthogonal routing, consecutive points share an x or a y coordinate.
        assertTrue(Math.abs(p[i].x - p[i - 1].x) < 1e-6 || Math.abs(p[i].y - p[i - 1].y) < 1e-6);
      }
      // p[0] to p[1] is the first segment, and p[length-2] to p[length-1] is the last.
      assertTrue(YPoint.distance(p[0], p[1]) >= 30 - 1e-6);
      assertTrue(YPoint.distance(p[p.length - 2], p[p.length - 1]) >= 20 - 1e-6);
      // Requiring bent edges makes sure the segment checks also cover paths with inner segments,
      // not just straight two-point edges.
      bent += p.length > 2 ? 1 : 0;
    }
    assertTrue(bent >= 2);
  }

  @Test
  public void sequencerAndDrawerSettingsChangeTheLayout() {
    Node[] v = new Node[7];
    for (int i = 0; i < 7; i++) {
      // Widths cycle through 20, 30 and 40 by i % 3, so nodes in a layer differ in size; e.g. v[4]
      // is 30 wide.
      v[i] = node(20 + 10 * (i % 3), 30);
    }
    // Each pair is {source index, target index}; {2, 6} appears twice, which gives a duplicate
    // edge.
    int[][] ends = {{3, 4}, {2, 6}, {2, 3}, {3, 6}, {1, 2}, {0, 4}, {1, 4}, {2, 5}, {2, 6}, {1, 6}};
    for (int i = 0; i < ends.length; i++) {
      g.createEdge(v[ends[i][0]], v[ends[i][1]]);
    }
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.doLayout(g);
    // This is the x of v[2] under the default drawer settings, which the later runs are compared
    // against.
    double x = g.getCenterX(v[2]);
    // The default sequencer finds an ordering with no crossings for this graph.
    assertEquals(0, layouter.getLayerSequencer().getRecentCrossingNumber());

    layouter.getDrawer().setStraighteningFactor(0);
    layouter.doLayout(g);
    // With a straightening factor of 0, v[2] moves by more than one unit away from its default x.
    assertNotEquals(x, g.getCenterX(v[2]), 1);
    layouter.getDrawer().setStraighteningFactor(32000);
    layouter.doLayout(g);
    // A very large factor puts v[2] back exactly at the default x, with a delta of 0.
    assertEquals(x, g.getCenterX(v[2]), 0);

    // without the randomized rounds a crossing is left
    layouter.getLayerSequencer().setRandomizationRounds(0);
    layouter.doLayout(g);
    assertEquals(1, layouter.getLayerSequencer().getRecentCrossingNumber());
  }

  @Test
  public void layerAlignmentPlacesNodesAtTopCentreOrBottom() {
    Node a = node(30, 20);
    Node b = node(30, 60);
    Node r = node(30, 30);
    g.createEdge(r, a);
    g.createEdge(r, b);
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    for (int i = 0; i <= 2; i++) {
      // Alignments 0, 0.5 and 1 are tried in turn. a (20 high) and b (60 high) share the layer
      // below r, so the points at the same fraction of their heights line up; at 0.5, for example,
      // y(a) + 10 == y(b) + 30, the centres.
      layouter.getNodeLayoutDescriptor().setLayerAlignment(i * 0.5);
      layouter.doLayout(g);
      assertEquals(g.getY(a) + i * 0.5 * 20, g.getY(b) + i * 0.5 * 60, 1e-6);
    }
  }

  @Test
  public void sequenceConstraintsOrderTheLayer() {
    Node r = node(30, 30);
    Node a = node(30, 30);
    Node b = node(30, 30);
    Node c = node(30, 30);
    g.createEdge(r, a);
    g.createEdge(r, b);
    g.createEdge(r, c);
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    // The constraints are registered with the factory before doLayout reads them, and dispose
    // follows the layout.
    SequenceConstraintFactory f = layouter.createSequenceConstraintFactory(g);
    // The second argument is placed relative to the first: c before a here, and a after b below,
    // so both c and b end up left of a.
    f.addPlaceNodeBeforeConstraint(a, c);
    f.addPlaceNodeAfterConstraint(b, a);
    layouter.doLayout(g);
    f.dispose();
    assertTrue(g.getCenterX(c) < g.getCenterX(a));
    assertTrue(g.getCenterX(b) < g.getCenterX(a));
  }

  @Test
  public void strongPortSidesAndSourceGroupsAreKept() {
    Node f = node(30, 30);
    Node[] kids = {node(40, 30), node(40, 30), node(40, 30)};
    Node d = node(30, 30);
    EdgeMap spc = Maps.createHashedEdgeMap();
    EdgeMap tpc = Maps.createHashedEdgeMap();
    EdgeMap groups = Maps.createHashedEdgeMap();
    Edge[] bus = new Edge[3];
    for (int i = 0; i < 3; i++) {
      bus[i] = g.createEdge(f, kids[i]);
      // Each bus edge leaves at offset (5, 15) from f's centre; on a 30 high node that is the
      // bottom border, which matches the SOUTH constraint.
      g.setSourcePointRel(bus[i], new YPoint(5, 15));
      // A strong constraint (true) keeps the given port location, as the exact x check below
      // requires.
      spc.set(bus[i], PortConstraint.create(PortConstraint.SOUTH, true));
      // The shared source group id lets the three edges share one horizontal bus line, which the
      // loop below checks.
      groups.set(bus[i], "family");
    }
    Edge side = g.createEdge(kids[0], d);
    // The side edge must leave kids[0] on its east side and enter d from the south.
    spc.set(side, PortConstraint.create(PortConstraint.EAST));
    tpc.set(side, PortConstraint.create(PortConstraint.SOUTH));
    // The layouter reads port constraints and group ids through these data provider keys.
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, spc);
    g.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tpc);
    g.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, groups);
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.getEdgeLayoutDescriptor().setOrthogonallyRouted(true);
    layouter.doLayout(g);

    // NaN marks that no bent bus edge has been seen yet.
    double busY = Double.NaN;
    for (int i = 0; i < 3; i++) {
      YPoint[] p = g.getPath(bus[i]).toArray();
      assertEquals(g.getCenterX(f) + 5, p[0].x, 1e-6);
      assertEquals(g.getY(f) + 30, p[0].y, 1e-6);
      // The first segment runs straight down from the port.
      assertEquals(p[0].x, p[1].x, 1e-6);
      // Only bent edges have a bend as their second point; all such bends must lie at one y, the
      // common bus line.
      if (p.length > 2) {
        assertTrue(Double.isNaN(busY) || Math.abs(busY - p[1].y) < 1e-6);
        busY = p[1].y;
      }
    }
    // At least one bus edge had a bend, so the shared-line check actually ran.
    assertFalse(Double.isNaN(busY));
    YPoint[] p = g.getPath(side).toArray();
    // The east side of a 40 wide node lies at x + 40; the first segment is horizontal and heads
    // right.
    assertEquals(g.getX(kids[0]) + 40, p[0].x, 1e-6);
    assertEquals(p[0].y, p[1].y, 1e-6);
    assertTrue(p[1].x > p[0].x);
    YPoint end = p[p.length - 1];
    // The edge enters d at its bottom (y + 30) and comes up from below, since the point before it
    // has a greater y.
    assertEquals(g.getY(d) + 30, end.y, 1e-6);
    assertEquals(end.x, p[p.length - 2].x, 1e-6);
    assertTrue(p[p.length - 2].y > end.y);
  }

  @Test
  public void partitionGridKeepsNodesInTheirCells() {
    // The grid has two rows and two columns; row 1 must be at least 200 high, and the outer
    // borders get insets.
    PartitionGrid grid = new PartitionGrid(2, 2);
    grid.getRow(1).setMinimumHeight(200);
    grid.getRow(0).setTopInset(15);
    grid.getColumn(0).setLeftInset(25);
    grid.getColumn(1).setRightInset(10);
    NodeMap cells = Maps.createHashedNodeMap();
    Node[] v = new Node[4];
    for (int i = 0; i < 4; i++) {
      v[i] = node(30 + 10 * i, 30);
      // i / 2 picks the row and i % 2 picks the column, so v[0] and v[1] go in row 0 and v[2] and
      // v[3] in row 1; e.g. v[3] lies in cell (1, 1).
      cells.set(v[i], grid.createCellId(grid.getRow(i / 2), grid.getColumn(i % 2)));
    }
    g.createEdge(v[3], v[0]);
    g.createEdge(v[0], v[2]);
    g.createEdge(v[2], v[1]);
    // The grid is given through a constant provider, and each node's cell through the node map.
    g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(grid));
    g.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cells);
    new IncrementalHierarchicLayouter().doLayout(g);

    RowDescriptor[] rows = {grid.getRow(0), grid.getRow(1)};
    ColumnDescriptor[] cols = {grid.getColumn(0), grid.getColumn(1)};
    // Rows and columns are laid out edge to edge: each next position equals the previous position
    // plus its computed size.
    assertEquals(rows[0].getComputedPosition() + rows[0].getComputedHeight(), rows[1].getComputedPosition(), 1e-6);
    assertEquals(cols[0].getComputedPosition() + cols[0].getComputedWidth(), cols[1].getComputedPosition(), 1e-6);
    assertTrue(rows[1].getComputedHeight() >= 200);
    for (int i = 0; i < 4; i++) {
      RowDescriptor r = rows[i / 2];
      ColumnDescriptor c = cols[i % 2];
      // A cell's inner box is its computed position and size, shrunk by the left/right and
      // top/bottom insets.
      assertTrue(inside(g.getRectangle(v[i]), c.getComputedPosition() + c.getLeftInset(),
          r.getComputedPosition() + r.getTopInset(), c.getComputedWidth() - c.getLeftInset() - c.getRightInset(),
          r.getComputedHeight() - r.getTopInset() - r.getBottomInset()));
    }
  }

  @Test
  public void groupNodeEnclosesItsChildren() {
    // Its initial 10 by 10 size cannot hold the children plus insets, so the layout has to enlarge
    // the group node.
    Node group = node(10, 10);
    Node a = node(30, 30);
    Node b = node(50, 30);
    Node x = node(30, 30);
    Node y = node(30, 30);
    g.createEdge(x, a);
    g.createEdge(a, b);
    g.createEdge(x, y);
    g.createEdge(y, group);
    NodeMap isGroup = Maps.createHashedNodeMap();
    NodeMap ids = Maps.createHashedNodeMap();
    NodeMap parents = Maps.createHashedNodeMap();
    isGroup.setBool(group, true);
    Node[] all = {group, a, b, x, y};
    // The ids n0 to n4 follow the order of all, so n0 is the group node and serves as the parent
    // id of a and b.
    for (int i = 0; i < all.length; i++) {
      ids.set(all[i], "n" + i);
    }
    parents.set(a, "n0");
    parents.set(b, "n0");
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    // The insets are 20 at the top, 15 at the bottom and 5 at each side, as the checks below
    // subtract: width - 10, height - 35.
    g.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY,
        DataProviders.createConstantDataProvider(new YInsets(20, 5, 15, 5)));
    new IncrementalHierarchicLayouter().doLayout(g);

    YRectangle box = g.getRectangle(group);
    assertTrue(inside(g.getRectangle(a), box.x + 5, box.y + 20, box.width - 10, box.height - 35));
    assertTrue(inside(g.getRectangle(b), box.x + 5, box.y + 20, box.width - 10, box.height - 35));
    // x and y are not children, so they stay outside the group box even though edges link them to
    // it.
    assertFalse(YRectangle.intersects(box, g.getRectangle(x)));
    assertFalse(YRectangle.intersects(box, g.getRectangle(y)));
  }
}
