/*
 * Tests the bus router on small layout graphs of 30 by 30 nodes whose edges carry bus descriptors
 * in one shared edge map, which each test registers under the router's descriptor key before
 * calling doLayout. Static helpers read the resulting paths back as point arrays and check them:
 * each edge orthogonal, ending on its nodes' borders and avoiding other nodes, each bus's paths
 * forming one tree, and two buses keeping a distance or not crossing. The last tests drive the
 * single-bus helper directly with hand-made backbone lines, a bus whose edges are hidden, and a
 * stage that draws fixed connections.
 */
package y.layout.router;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.AbstractLayoutStage;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.util.GraphHider;

public class BusRouterTest {
  /**
   * One graph per test instance; JUnit creates a new instance for each test, so nodes and edges of
   * one test never reach another.
   */
  private final DefaultLayoutGraph g = new DefaultLayoutGraph();
  /**
   * Holds the BusDescriptor of each edge; it becomes router input only once a test adds it as a
   * data provider.
   */
  private final EdgeMap descriptors = g.createEdgeMap();

  /**
   * Every node is 30 by 30 with its upper left corner at the given point, so node(200, 0) covers x
   * 200 to 230.
   */
  private Node node(double x, double y) {
    Node n = g.createNode();
    g.setSize(n, 30, 30);
    g.setLocation(n, x, y);
    return n;
  }

  /**
   * The two trailing descriptor arguments stay null here; trimmedConnectionLeavesTheGraph sets the
   * third itself to split a bus into groups.
   */
  private Edge edge(Node s, Node t, Object bus, boolean fixed) {
    Edge e = g.createEdge(s, t);
    descriptors.set(e, new BusDescriptor(bus, fixed, null, null));
    return e;
  }

  /**
   * The whole path, source port first and target port last, with the bends between.
   */
  private static YPoint[] points(LayoutGraph g, Edge e) {
    YList path = g.getPathList(e);
    return (YPoint[]) path.toArray(new YPoint[path.size()]);
  }

  // orthogonal, from border of source to border of target, crossing no other node
  private static void assertRouted(LayoutGraph g, Edge e) {
    YPoint[] p = points(g, e);
    for (int i = 1; i < p.length; i++) {
      assertTrue("orthogonal", Math.abs(p[i].x - p[i - 1].x) < 1e-6 || Math.abs(p[i].y - p[i - 1].y) < 1e-6);
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        YRectangle r = g.getRectangle(nc.node());
        // Strict comparisons count only segments entering a node's interior, so a segment along a
        // border or ending on it passes; the edge's own end nodes are exempt.
        boolean crosses = Math.min(p[i].x, p[i - 1].x) < r.x + r.width && Math.max(p[i].x, p[i - 1].x) > r.x
            && Math.min(p[i].y, p[i - 1].y) < r.y + r.height && Math.max(p[i].y, p[i - 1].y) > r.y;
        assertFalse("crosses " + nc.node(), crosses && nc.node() != e.source() && nc.node() != e.target());
      }
    }
    assertOnBorder(g.getRectangle(e.source()), p[0]);
    assertOnBorder(g.getRectangle(e.target()), p[p.length - 1]);
  }

  /**
   * The point must lie in the rectangle grown by 1e-6 and within 1e-6 of one of its four border
   * lines; for r from (0, 0) to (30, 30), q = (30, 15) passes while the centre (15, 15) fails.
   */
  private static void assertOnBorder(YRectangle r, YPoint q) {
    boolean inside = q.x >= r.x - 1e-6 && q.x <= r.x + r.width + 1e-6 && q.y >= r.y - 1e-6 && q.y <= r.y + r.height + 1e-6;
    boolean border = Math.min(Math.min(Math.abs(q.x - r.x), Math.abs(q.x - r.x - r.width)),
        Math.min(Math.abs(q.y - r.y), Math.abs(q.y - r.y - r.height))) < 1e-6;
    assertTrue("end " + q + " on " + r, inside && border);
  }

  // the union of the paths, split at their points and crossings, is connected and has no cycle
  private static void assertTree(LayoutGraph g, Edge[] edges) {
    // Every segment end point becomes a vertex; the pieces between neighbouring vertices on a
    // segment become the edges of the graph whose shape is tested.
    List segs = new ArrayList();
    Set pts = new HashSet();
    for (int k = 0; k < edges.length; k++) {
      YPoint[] p = points(g, edges[k]);
      for (int i = 1; i < p.length; i++) {
        segs.add(new YPoint[]{p[i - 1], p[i]});
        pts.add(p[i - 1]);
        pts.add(p[i]);
      }
    }
    // Adds the points where two segments meet: c takes its x from a if a is vertical, else from b,
    // and its y likewise, so a = (0, 15)-(200, 15) and b = (100, 0)-(100, 100) give c = (100, 15),
    // which lies on both.
    for (int i = 0; i < segs.size(); i++) {
      for (int j = 0; j < segs.size(); j++) {
        YPoint[] a = (YPoint[]) segs.get(i);
        YPoint[] b = (YPoint[]) segs.get(j);
        YPoint c = new YPoint(a[0].x == a[1].x ? a[0].x : b[0].x, a[0].y == a[1].y ? a[0].y : b[0].y);
        if (on(a, c) && on(b, c)) {
          pts.add(c);
        }
      }
    }
    Set pieces = new HashSet();
    Map parent = new HashMap();
    for (int i = 0; i < segs.size(); i++) {
      // The vertices on segment i share its x or its y, so sorting orders them along it and each
      // neighbouring pair is one piece.
      List on = new ArrayList();
      for (Iterator it = pts.iterator(); it.hasNext();) {
        YPoint c = (YPoint) it.next();
        if (on((YPoint[]) segs.get(i), c)) {
          on.add(c);
        }
      }
      Collections.sort(on);
      for (int k = 1; k < on.size(); k++) {
        pieces.add(on.get(k - 1) + "-" + on.get(k));
        // Joins the two roots; if they are already one, the entry maps the root to itself, which
        // find treats as a root.
        parent.put(find(parent, on.get(k - 1)), find(parent, on.get(k)));
      }
    }
    Set roots = new HashSet();
    for (Iterator it = pts.iterator(); it.hasNext();) {
      roots.add(find(parent, it.next()));
    }
    // Pieces are keyed by their text, so a stretch two paths share counts once; with one
    // component, V points and V - 1 pieces mean no cycle, while a triangle of three points and
    // three pieces fails.
    assertEquals("one component", 1, roots.size());
    assertEquals("no cycle", pts.size() - 1, pieces.size());
  }

  /**
   * Bounding-box test with tolerance 1e-6; for an axis-parallel segment this means the point lies
   * on it.
   */
  private static boolean on(YPoint[] s, YPoint c) {
    return c.x >= Math.min(s[0].x, s[1].x) - 1e-6 && c.x <= Math.max(s[0].x, s[1].x) + 1e-6
        && c.y >= Math.min(s[0].y, s[1].y) - 1e-6 && c.y <= Math.max(s[0].y, s[1].y) + 1e-6;
  }

  /**
   * Follows parent links up to a root; a point with no entry, or mapped to itself, is its own
   * root.
   */
  private static Object find(Map parent, Object o) {
    while (parent.get(o) != null && parent.get(o) != o) {
      o = parent.get(o);
    }
    return o;
  }

  // the segments of the paths, as pairs of points
  private static List segments(LayoutGraph g, Edge[] edges) {
    List segs = new ArrayList();
    for (int k = 0; k < edges.length; k++) {
      YPoint[] p = points(g, edges[k]);
      for (int i = 1; i < p.length; i++) {
        segs.add(new YPoint[]{p[i - 1], p[i]});
      }
    }
    return segs;
  }

  // no parallel segments of the two buses overlap closer than the distance
  private static void assertApart(LayoutGraph g, Edge[] busA, Edge[] busB, double distance) {
    List a = segments(g, busA);
    List b = segments(g, busB);
    for (int i = 0; i < a.size(); i++) {
      for (int j = 0; j < b.size(); j++) {
        YPoint[] s = (YPoint[]) a.get(i);
        YPoint[] t = (YPoint[]) b.get(j);
        // Only pairs both horizontal or both vertical are compared; gap is the distance between
        // their lines and overlap the length their projections share, so (0, 0)-(100, 0) against
        // (50, 4)-(200, 4) gives gap 4 and overlap 50, while segments meeting end to end have
        // overlap 0 and pass.
        boolean h = s[0].y == s[1].y;
        if (h == (t[0].y == t[1].y)) {
          double gap = h ? Math.abs(s[0].y - t[0].y) : Math.abs(s[0].x - t[0].x);
          double overlap = h ? Math.min(Math.max(s[0].x, s[1].x), Math.max(t[0].x, t[1].x)) - Math.max(Math.min(s[0].x, s[1].x), Math.min(t[0].x, t[1].x))
              : Math.min(Math.max(s[0].y, s[1].y), Math.max(t[0].y, t[1].y)) - Math.max(Math.min(s[0].y, s[1].y), Math.min(t[0].y, t[1].y));
          assertFalse(s[0] + "-" + s[1] + " near " + t[0] + "-" + t[1], overlap > 0 && gap < distance);
        }
      }
    }
  }

  // the points where a segment of one bus crosses one of the other
  private static Set crossings(LayoutGraph g, Edge[] busA, Edge[] busB) {
    List a = segments(g, busA);
    List b = segments(g, busB);
    Set points = new HashSet();
    for (int i = 0; i < a.size(); i++) {
      for (int j = 0; j < b.size(); j++) {
        YPoint[] h = (YPoint[]) a.get(i);
        YPoint[] v = (YPoint[]) b.get(j);
        // Swaps so that h is the one not vertical; a crossing then needs h horizontal and v
        // vertical, each strictly inside the other's span, so a touch at an end point is none.
        if (h[0].x == h[1].x) {
          YPoint[] swap = h;
          h = v;
          v = swap;
        }
        if (h[0].y == h[1].y && v[0].x == v[1].x && h[0].y > Math.min(v[0].y, v[1].y) && h[0].y < Math.max(v[0].y, v[1].y)
            && v[0].x > Math.min(h[0].x, h[1].x) && v[0].x < Math.max(h[0].x, h[1].x)) {
          points.add(new YPoint(v[0].x, h[0].y));
        }
      }
    }
    return points;
  }

  @Test
  public void routesBusesAsTreesAroundNodes() {
    Node a = node(0, 0);
    Node b = node(200, 0);
    Node c = node(0, 200);
    Node d = node(200, 200);
    Node e = node(400, 100);
    node(100, 100); // of no bus, in the middle
    // Bus A's edges a-c, c-d and a-d form a cycle, yet its routed paths must still merge into one
    // tree; nodes b and d belong to both buses.
    Edge[] busA = {edge(a, b, "A", false), edge(a, c, "A", false), edge(a, d, "A", false), edge(c, d, "A", false)};
    Edge[] busB = {edge(e, b, "B", false), edge(e, d, "B", false), edge(b, d, "B", false)};
    g.addDataProvider(BusRouter.EDGE_DESCRIPTOR_DPKEY, descriptors);
    new BusRouter().doLayout(g);
    for (int i = 0; i < busA.length; i++) {
      assertRouted(g, busA[i]);
    }
    for (int i = 0; i < busB.length; i++) {
      assertRouted(g, busB[i]);
    }
    assertTree(g, busA);
    assertTree(g, busB);
  }

  @Test
  public void routesOnlySelectedEdges() {
    Node a = node(0, 0);
    Node b = node(200, 0);
    Node c = node(100, 200);
    Edge[] busA = {edge(a, b, "A", false), edge(a, c, "A", false)};
    // Edge other belongs to bus B and stays unselected; its path, read before the layout, must
    // come out unchanged.
    Edge other = edge(b, c, "B", false);
    EdgeMap selected = g.createEdgeMap();
    selected.setBool(busA[0], true);
    selected.setBool(busA[1], true);
    g.addDataProvider("selected", selected);
    g.addDataProvider(BusRouter.EDGE_DESCRIPTOR_DPKEY, descriptors);
    YPoint[] before = points(g, other);
    BusRouter router = new BusRouter();
    // With subset scope the router takes the edges to route from the provider registered under
    // "selected".
    router.setScope(BusRouter.SCOPE_SUBSET);
    router.setSelectedEdgesDpKey("selected");
    router.doLayout(g);
    assertRouted(g, busA[0]);
    assertRouted(g, busA[1]);
    assertTree(g, busA);
    assertArrayEquals(before, points(g, other));
  }

  @Test
  public void keepsFixedEdgesAndJoinsThem() {
    Node a = node(0, 0);
    Node b = node(300, 0);
    Node c = node(150, 200);
    Node d = node(300, 200);
    Edge fixed = edge(a, b, "A", true);
    // Relative ports are offsets from the node centre: a's centre (15, 15) plus (15, 0) gives (30,
    // 15) on its right side, b's centre (315, 15) plus (-15, 0) gives (300, 15) on its left side,
    // the exact path asserted below.
    g.setSourcePointRel(fixed, new YPoint(15, 0));
    g.setTargetPointRel(fixed, new YPoint(-15, 0));
    Edge[] bus = {fixed, edge(a, c, "A", false), edge(b, d, "A", false)};
    g.addDataProvider(BusRouter.EDGE_DESCRIPTOR_DPKEY, descriptors);
    BusRouter router = new BusRouter();
    assertTrue(router.canLayout(g));
    router.doLayout(g);
    assertArrayEquals(new YPoint[]{new YPoint(30, 15), new YPoint(300, 15)}, points(g, fixed));
    assertRouted(g, bus[1]);
    assertRouted(g, bus[2]);
    assertTree(g, bus);

    // A path from (30, 15) to (300, 10) is neither horizontal nor vertical, and canLayout must
    // then reject the graph.
    g.setPath(fixed, new y.geom.YPointPath(new YPoint[]{new YPoint(30, 15), new YPoint(300, 10)}));
    assertFalse("a sloped fixed path is refused", router.canLayout(g));
  }

  @Test
  public void keepsBackbonesOfDifferentBusesApart() {
    Node[] a = new Node[5];
    Node[] b = new Node[5];
    for (int i = 0; i < 5; i++) {
      // Nodes of the two buses alternate along one row 250 apart, so both stars span the same
      // stretch and their backbones run side by side.
      a[i] = node(500 * i, 0);
      b[i] = node(500 * i + 250, 0);
    }
    Edge[] busA = new Edge[4];
    Edge[] busB = new Edge[4];
    for (int i = 1; i < 5; i++) {
      busA[i - 1] = edge(a[0], a[i], "A", false);
      busB[i - 1] = edge(b[0], b[i], "B", false);
    }
    g.addDataProvider(BusRouter.EDGE_DESCRIPTOR_DPKEY, descriptors);
    BusRouter router = new BusRouter();
    router.doLayout(g);
    for (int i = 0; i < 4; i++) {
      assertRouted(g, busA[i]);
      assertRouted(g, busB[i]);
    }
    assertTree(g, busA);
    assertTree(g, busB);
    // The limit is the router's own minimum distance to edges, whatever its default.
    assertApart(g, busA, busB, router.getMinimumDistanceToEdge());
  }

  @Test
  public void crossingCostSteersBusConnections() {
    Node hub = node(200, 0);
    Edge[] busA = {edge(hub, node(0, 0), "A", false), edge(hub, node(100, 0), "A", false),
        edge(hub, node(300, 0), "A", false), edge(hub, node(400, 0), "A", false)};
    // Bus A lies in one row at y 0 from x 0 to 430; bus B must reach the node at (200, 150) below
    // that row from its row at y -200, whose node at x 500 lies beyond bus A's right end, so a way
    // around bus A exists.
    Node top = node(100, -200);
    Edge[] busB = {edge(top, node(300, -200), "B", false), edge(top, node(500, -200), "B", false),
        edge(top, node(200, 150), "B", false)};
    g.addDataProvider(BusRouter.EDGE_DESCRIPTOR_DPKEY, descriptors);
    BusRouter router = new BusRouter();
    // The test expects no crossing at all, not just fewer.
    router.setCrossingCost(100);
    router.doLayout(g);
    assertTree(g, busB);
    assertEquals(Collections.EMPTY_SET, crossings(g, busA, busB));
  }

  // a star from the first node
  private Edge[] star(Node[] nodes, Object bus) {
    // n nodes give n - 1 edges, all from nodes[0].
    Edge[] edges = new Edge[nodes.length - 1];
    for (int i = 1; i < nodes.length; i++) {
      edges[i - 1] = edge(nodes[0], nodes[i], bus, false);
    }
    return edges;
  }

  @Test
  public void connectionsOfDifferentBusesKeepTheEdgeDistance() {
    Edge[] busA = star(new Node[]{node(439, 11), node(304, 167), node(-20, 28)}, "A");
    Edge[] busB = star(new Node[]{node(-24, 162), node(134, 173), node(306, 6)}, "B");
    g.addDataProvider(BusRouter.EDGE_DESCRIPTOR_DPKEY, descriptors);
    BusRouter router = new BusRouter();
    router.doLayout(g);
    assertTree(g, busA);
    assertTree(g, busB);
    assertApart(g, busA, busB, router.getMinimumDistanceToEdge());
  }

  @Test
  public void highCrossingCostLeadsBusesAroundEachOther() {
    // bus A on the corners and the centre, bus B on the middles of the sides and beyond the right one
    Edge[] busA = star(new Node[]{node(0, 0), node(300, 0), node(0, 300), node(300, 300), node(150, 150)}, "A");
    Edge[] busB = star(new Node[]{node(150, 0), node(0, 150), node(300, 150), node(150, 300), node(450, 150)}, "B");
    g.addDataProvider(BusRouter.EDGE_DESCRIPTOR_DPKEY, descriptors);
    BusRouter router = new BusRouter();
    router.setCrossingCost(100);
    router.doLayout(g);
    assertTree(g, busA);
    assertTree(g, busB);
    assertEquals(Collections.EMPTY_SET, crossings(g, busA, busB));
  }

  // a horizontal backbone line with its thin helper node, as the backbone finder makes them
  private BackboneSegment backbone(double x1, double x2, double y) {
    // The helper node is 2 high and as wide as the line, centred on it, so backbone(900, 1000, 0)
    // covers x 900 to 1000 and y -1 to 1.
    Node n = g.createNode();
    g.setSize(n, x2 - x1, 2);
    g.setCenter(n, 0.5 * (x1 + x2), y);
    return new BackboneSegment(n, new Segment(x1, y, x2, y), false);
  }

  // the bus of the edges, ready for its members to be connected to backbone lines (the edges hidden)
  private BusRouter.Bus bus() {
    // Only the first bus is taken; every test using this puts all edges in bus A. Port candidates
    // are assigned while the edges are still in the graph, before they are hidden.
    BusRouter.Bus bus = BusRouter.groupEdgesIntoBuses(g, g.edges(), descriptors)[0];
    new BusRouter().portAssigner.assignPortCandidates(bus);
    new GraphHider(g).hide(bus.getAllEdges());
    return bus;
  }

  /**
   * The pruning test passes a minimum backbone size of 2, under which its middle line with two
   * members stays; the trimming test passes 1.
   */
  private static SingleBusRouterHelper connector(LayoutStage stage, int minBackboneSize) {
    SingleBusRouterHelper helper = new SingleBusRouterHelper(stage);
    helper.setBendPenalty(150);
    helper.setOppositePenalty(100);
    helper.setMinBackboneSize(minBackboneSize);
    return helper;
  }

  @Test
  public void prunedBackboneHandsItsMembersToTheirNextBackbone() {
    // the first member is nearest to the left line and next to the middle one, the second to the middle one,
    // the others to the far one
    Node a = node(135, 85);
    edge(a, node(335, 85), "A", false);
    edge(a, node(905, 85), "A", false);
    edge(a, node(965, 85), "A", false);
    BusRouter.Bus bus = bus();
    BackboneSegment far = backbone(900, 1000, 0);
    BackboneSegment middle = backbone(300, 400, 0);
    // A mutable list, as routeBuses drops pruned lines from it; the assertion compares the
    // remaining lines in their given order.
    List lines = new ArrayList(Arrays.asList(new Object[]{far, middle, backbone(0, 100, 0)}));
    connector(new BusRouter().getOrthogonalRouter(), 2).routeBuses(bus, lines);
    // without the left line, the middle one has two members and stays
    assertEquals(Arrays.asList(new Object[]{far, middle}), lines);
  }

  // stands in for the router: draws each connection from its backbone line to the top of the node, or, for the
  // k-th connection of the shared node, to the k-th of the points given for that line
  private static class DrawingStage extends AbstractLayoutStage {
    /**
     * Maps a backbone line's helper node to the points its connections to the shared node take, in
     * the order of its out-edges.
     */
    private final Map ends = new HashMap();
    /**
     * The node whose connections end at the listed points instead of at its top centre.
     */
    private Node shared;

    DrawingStage() {
      super(new OrthogonalEdgeRouter());
    }

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      // Only edges this provider marks true are drawn.
      DataProvider selected = graph.getDataProvider("y.layout.router.SingleBusRouter.BACKBONE_SUBGRAPH_DPKEY");
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        YRectangle line = graph.getRectangle(nc.node());
        int k = 0;
        // The loop body runs only for nodes listed in ends, the line nodes a test registers; their
        // out-edges lead to member nodes or to another line.
        for (EdgeCursor ec = nc.node().outEdges(); ec.ok() && ends.containsKey(nc.node()); ec.next()) {
          Edge e = ec.edge();
          YRectangle t = graph.getRectangle(e.target());
          if (!selected.getBool(e)) {
            continue;
          } else if (ends.containsKey(e.target())) {
            // A link between two lines runs at line.y + 1, the centre of a 2 high line, from this
            // line's right end to the other node's left edge.
            draw(graph, e, new YPoint[]{new YPoint(line.x + line.width, line.y + 1), new YPoint(t.x, t.y + 1)});
            continue;
          }
          // k counts only connections to the shared node, so its k-th connection from this line
          // takes the k-th listed point.
          YPoint p = e.target() == shared ? ((YPoint[]) ends.get(nc.node()))[k++] : new YPoint(t.x + t.width / 2, t.y);
          // q is p.x clamped into the line's x range, on its centre: on the right line, x 220 to
          // 320 at y 100, the point (215, 190) gives q = (220, 100) and the path (220, 100), (220,
          // 190), (215, 190); on the left line (200, 185) gives q = (200, 100) and a straight
          // drop.
          YPoint q = new YPoint(Math.max(line.x, Math.min(line.x + line.width, p.x)), line.y + 1);
          draw(graph, e, q.x == p.x ? new YPoint[]{q, p} : new YPoint[]{q, new YPoint(q.x, p.y), p});
        }
      }
    }

    private static void draw(LayoutGraph graph, Edge e, YPoint[] path) {
      graph.setPath(e, new YPointPath(path));
    }
  }

  @Test
  public void trimmedConnectionLeavesTheGraph() {
    // two groups at x: the first is best joined from the left line at the top, the second from the right line at
    // the same point, so the second takes its next connection, from the left line to the lower right
    Node x = node(185, 185);
    // The third descriptor argument puts the two edges of bus A in separate groups, "1" and "2".
    descriptors.set(g.createEdge(x, node(85, 285)), new BusDescriptor("A", false, "1", null));
    descriptors.set(g.createEdge(x, node(325, 285)), new BusDescriptor("A", false, "2", null));
    BusRouter.Bus bus = bus();
    BackboneSegment left = backbone(100, 200, 100);
    BackboneSegment right = backbone(220, 320, 100);
    DrawingStage stage = new DrawingStage();
    // x covers 185 to 215, so (200, 185) is its top centre; the left line lists it first, the
    // right line second.
    stage.shared = x;
    stage.ends.put(left.getNode(), new YPoint[]{new YPoint(200, 185), new YPoint(215, 210)});
    stage.ends.put(right.getNode(), new YPoint[]{new YPoint(215, 190), new YPoint(200, 185)});
    connector(stage, 1).routeBuses(bus, new ArrayList(Arrays.asList(new Object[]{left, right})));
    // The original edges are hidden and so not counted; a degree of 2 means each group keeps
    // exactly one connection at x.
    assertEquals("one connection per group", 2, x.degree());
  }
}
