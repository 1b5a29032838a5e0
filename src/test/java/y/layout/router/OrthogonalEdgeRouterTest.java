/*
 * Checks the orthogonal edge router on small hand-placed graphs: each test builds a
 * DefaultLayoutGraph, creates edges, runs the router with chosen settings and reads the paths back
 * as point arrays. Static helpers turn the wanted properties into assertions: orthogonal segments
 * ending on their node borders, no node entered, distances between ends, segments and nodes, no
 * two edges on one track, and counts of crossings. Coordinates are compared exactly, with no
 * tolerance, so router output must land on the expected values.
 */
package y.layout.router;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.PortCandidate;
import y.layout.PortCandidateSet;

public class OrthogonalEdgeRouterTest {
  /**
   * Nodes default to 40 wide and 30 high with the upper left corner at (x, y).
   */
  private static Node node(LayoutGraph g, double x, double y) {
    Node n = g.createNode();
    g.setSize(n, 40, 30);
    g.setLocation(n, x, y);
    return n;
  }

  // Checks that the path is orthogonal, starts and ends on the borders of its nodes and enters no node.
  private static void assertRouted(LayoutGraph g, Edge e) {
    YList path = g.getPathList(e);
    YPoint[] p = (YPoint[]) path.toArray(new YPoint[path.size()]);
    for (int i = 1; i < p.length; i++) {
      // XOR: each segment is horizontal or vertical but not both, so a zero-length segment fails
      // too.
      assertTrue("orthogonal " + path, p[i].x == p[i - 1].x ^ p[i].y == p[i - 1].y);
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        YRectangle r = g.getRectangle(nc.node());
        // Strict comparisons let a segment run along a border; unlike the bus test, a path may not
        // cut through its own source or target either.
        assertFalse("crosses a node " + path, Math.min(p[i].x, p[i - 1].x) < r.x + r.width && Math.max(p[i].x, p[i - 1].x) > r.x
            && Math.min(p[i].y, p[i - 1].y) < r.y + r.height && Math.max(p[i].y, p[i - 1].y) > r.y);
      }
    }
    // An end passes on a vertical side with y in that side's range or on a horizontal side with x
    // in its range; corners satisfy both.
    for (int end = 0; end < 2; end++) {
      YRectangle r = g.getRectangle(end == 0 ? e.source() : e.target());
      YPoint q = p[end == 0 ? 0 : p.length - 1];
      boolean onX = q.x == r.x || q.x == r.x + r.width;
      boolean onY = q.y == r.y || q.y == r.y + r.height;
      assertTrue("end on border " + path, onX && q.y >= r.y && q.y <= r.y + r.height || onY && q.x >= r.x && q.x <= r.x + r.width);
    }
  }

  @Test
  public void routesOrthogonalPathsAroundNodes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0);
    Node b = node(g, 200, 0);
    Node c = node(g, 100, 150);
    // Resized to 40 by 70, this node spans x 100 to 140 and y -20 to 50, blocking the whole height
    // of the row between a and b, so ab needs at least two bends to go around it.
    g.setSize(node(g, 100, -20), 40, 70);
    Edge ab = g.createEdge(a, b);
    g.createEdge(a, c);
    g.createEdge(c, b);
    g.createEdge(b, a);
    new OrthogonalEdgeRouter().doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertRouted(g, ec.edge());
    }
    assertTrue(g.getPointList(ab).size() >= 2);
  }

  @Test
  public void sphereOfActionTwoRoutesOnlyMarkedEdges() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0);
    Node b = node(g, 150, 100);
    Node c = node(g, 0, 200);
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);
    Edge ac = g.createEdge(a, c);
    // Paths are kept as text so the comparison after layout sees any change of port or bend.
    String abPath = g.getPathList(ab).toString();
    String acPath = g.getPathList(ac).toString();
    EdgeMap marked = g.createEdgeMap();
    marked.setBool(bc, true);
    g.addDataProvider("marked", marked);
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    // With sphere of action 2 and the marked key, only bc is routed; ab and ac must keep their
    // initial paths.
    router.setSphereOfAction((byte) 2);
    router.setSelectedEdgesDpKey("marked");
    router.doLayout(g);
    assertRouted(g, bc);
    assertEquals(abPath, g.getPathList(ab).toString());
    assertEquals(acPath, g.getPathList(ac).toString());
  }

  @Test
  public void edgesSharingANodeSideLeaveAtDistinctPoints() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0);
    Node b = node(g, 200, 0);
    Edge[] edges = {g.createEdge(a, b), g.createEdge(a, b), g.createEdge(a, b)};
    new OrthogonalEdgeRouter().doLayout(g);
    for (int i = 0; i < edges.length; i++) {
      assertRouted(g, edges[i]);
      // a covers x 0 to 40, so each source port lies on its right side at x 40, facing b, and no
      // two of the three parallel edges share one.
      assertEquals(40, g.getSourcePointAbs(edges[i]).x, 0);
      for (int j = 0; j < i; j++) {
        assertFalse(g.getSourcePointAbs(edges[i]).equals(g.getSourcePointAbs(edges[j])));
      }
    }
  }

  @Test
  public void gridRoutingPutsBendsOnTheGrid() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // Positions are off the grid and no two nodes share an x or a y range, so each edge needs a
    // bend, and every bend must land on a multiple of 10.
    Node a = node(g, 3, 7);
    Node b = node(g, 213, 121);
    Node c = node(g, 96, 254);
    Edge[] edges = {g.createEdge(a, b), g.createEdge(b, c), g.createEdge(c, a)};
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setGridRoutingEnabled(true);
    router.setGridSpacing(10);
    router.doLayout(g);
    for (int i = 0; i < edges.length; i++) {
      assertRouted(g, edges[i]);
      YList bends = g.getPointList(edges[i]);
      assertFalse(bends.isEmpty());
      for (int k = 0; k < bends.size(); k++) {
        YPoint bend = (YPoint) bends.get(k);
        // A bend at (110.0, 40.0) passes; one at x 112.5 does not.
        assertTrue("bend on grid " + bend, bend.x % 10 == 0 && bend.y % 10 == 0);
      }
    }
  }

  /**
   * Overwrites the 40 by 30 default size.
   */
  private static Node node(LayoutGraph g, double x, double y, double w, double h) {
    Node n = node(g, x, y);
    g.setSize(n, w, h);
    return n;
  }

  private static YPoint[] points(LayoutGraph g, Edge e) {
    YList path = g.getPathList(e);
    return (YPoint[]) path.toArray(new YPoint[path.size()]);
  }

  /**
   * A default router with the property addS set; every test whose name starts with spreading uses
   * it.
   */
  private static OrthogonalEdgeRouter spreadingRouter() {
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setProperty("addS", Boolean.TRUE);
    return router;
  }

  @Test
  public void endsOnASideWithRoomKeepTheEdgeDistance() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node c = node(g, 200, 200, 40, 40);
    Node w = node(g, 0, 200, 40, 40);
    Node e = node(g, 400, 200, 40, 40);
    Node n = node(g, 200, 0, 40, 40);
    Edge[] edges = {g.createEdge(w, c), g.createEdge(w, c), g.createEdge(c, e), g.createEdge(c, e), g.createEdge(c, n), g.createEdge(c, n)};
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setCoupledDistances(true);
    router.setMinimumDistance(15);
    router.doLayout(g);
    // each pair runs between two 40 wide sides, which hold three ports 15 apart
    for (int k = 0; k < edges.length; k += 2) {
      YPoint[] p = points(g, edges[k]);
      YPoint[] q = points(g, edges[k + 1]);
      // Manhattan distance between the two source ports, then between the two target ports.
      assertTrue(Math.abs(p[0].x - q[0].x) + Math.abs(p[0].y - q[0].y) >= 15);
      assertTrue(Math.abs(p[p.length - 1].x - q[q.length - 1].x) + Math.abs(p[p.length - 1].y - q[q.length - 1].y) >= 15);
    }
  }

  @Test
  public void spreadingKeepsTheDistanceToNodes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] n = {node(g, 130, 140, 30, 40), node(g, 60, 180, 30, 50), node(g, 230, 170, 50, 40)};
    g.createEdge(n[0], n[1]);
    g.createEdge(n[2], n[0]);
    g.createEdge(n[0], n[2]);
    g.createEdge(n[1], n[2]);
    spreadingRouter().doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      YPoint[] p = points(g, ec.edge());
      for (int i = 1; i < p.length; i++) {
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
          YRectangle r = g.getRectangle(nc.node());
          // Only the first segment may touch its source and only the last its target; every other
          // pairing must stay 10 away.
          boolean ownEnd = i == 1 && nc.node() == ec.edge().source() || i == p.length - 1 && nc.node() == ec.edge().target();
          // dx and dy are the gaps between the segment's box and the node on each axis, 0 where
          // they overlap; a segment at x 170 to 200 against a node at x 130 to 160 gives dx =
          // max(0, 130 - 200, 170 - 160) = 10.
          double dx = Math.max(0, Math.max(r.x - Math.max(p[i].x, p[i - 1].x), Math.min(p[i].x, p[i - 1].x) - r.x - r.width));
          double dy = Math.max(0, Math.max(r.y - Math.max(p[i].y, p[i - 1].y), Math.min(p[i].y, p[i - 1].y) - r.y - r.height));
          assertTrue("segment " + p[i - 1] + p[i], ownEnd || Math.max(dx, dy) >= 10);
        }
      }
    }
  }

  @Test
  public void spreadingLeavesEveryEndOffTheNodeCorners() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] n = {node(g, 0, 20, 50, 50), node(g, 160, 30, 40, 30), node(g, 10, 110, 50, 50), node(g, 240, 130, 40, 30)};
    g.createEdge(n[2], n[3]);
    g.createEdge(n[2], n[1]);
    g.createEdge(n[1], n[0]);
    g.createEdge(n[0], n[3]);
    spreadingRouter().doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertRouted(g, ec.edge());
      YPoint[] p = points(g, ec.edge());
      for (int end = 0; end < 2; end++) {
        YRectangle r = g.getRectangle(end == 0 ? ec.edge().source() : ec.edge().target());
        YPoint q = p[end == 0 ? 0 : p.length - 1];
        YPoint next = p[end == 0 ? 1 : p.length - 2];
        // inX holds on the top or bottom side away from its corners, inY on the left or right
        // side; the first segment must leave perpendicular to that side, so an end at a corner
        // fails.
        boolean inX = q.x > r.x && q.x < r.x + r.width;
        boolean inY = q.y > r.y && q.y < r.y + r.height;
        assertTrue("end " + q + " leaves its side", inX && next.x == q.x || inY && next.y == q.y);
      }
    }
  }

  // Asserts that no two edges run along one line over a stretch.
  private static void assertNoSharedTrack(LayoutGraph g) {
    List segments = new ArrayList();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      YPoint[] p = points(g, ec.edge());
      for (int i = 1; i < p.length; i++) {
        for (int k = 0; k < segments.size(); k++) {
          YPoint[] other = (YPoint[]) segments.get(k);
          // Both vertical on one x, or both horizontal on one y.
          boolean onLine = p[i - 1].x == p[i].x && other[0].x == other[1].x && p[i].x == other[0].x
              || p[i - 1].y == p[i].y && other[0].y == other[1].y && p[i].y == other[0].y;
          // on a common line x + y orders the points
          double from = Math.max(Math.min(p[i - 1].x + p[i - 1].y, p[i].x + p[i].y), Math.min(other[0].x + other[0].y, other[1].x + other[1].y));
          double to = Math.min(Math.max(p[i - 1].x + p[i - 1].y, p[i].x + p[i].y), Math.max(other[0].x + other[0].y, other[1].x + other[1].y));
          // to > from means a shared stretch of positive length: (0, 0)-(0, 10) against (0, 5)-(0,
          // 20) gives from 5 and to 10, while segments meeting at one point give to = from and
          // pass.
          assertFalse("shared " + p[i - 1] + p[i], onLine && to > from);
        }
      }
      // Added only after the edge is checked, so an edge is never compared with itself.
      for (int i = 1; i < p.length; i++) {
        segments.add(new YPoint[]{p[i - 1], p[i]});
      }
    }
  }

  /**
   * Each pair holds the indices of source then target in n; repeated pairs make parallel edges.
   */
  private static void connect(LayoutGraph g, Node[] n, int[][] ends) {
    for (int k = 0; k < ends.length; k++) {
      g.createEdge(n[ends[k][0]], n[ends[k][1]]);
    }
  }

  @Test
  public void spreadingPutsNoTwoEdgesOnOneTrack() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] n = {node(g, 30, 120, 40, 30), node(g, 190, 40, 40, 30), node(g, 100, 30, 50, 50), node(g, 240, 130, 50, 30)};
    // {1, 3} and {0, 3} each appear twice, so parallel edges compete for the same tracks.
    connect(g, n, new int[][]{{1, 3}, {3, 1}, {0, 3}, {1, 3}, {2, 1}, {0, 3}});
    spreadingRouter().doLayout(g);
    assertNoSharedTrack(g);
  }

  @Test
  public void edgesCrossRatherThanShareATrack() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] n = {node(g, 140, 120, 50, 30), node(g, 10, 140, 60, 50), node(g, 10, 40, 40, 50), node(g, 140, 30, 50, 50)};
    connect(g, n, new int[][]{{2, 0}, {2, 3}, {0, 3}, {0, 1}, {2, 0}, {1, 3}, {2, 0}, {2, 3}, {2, 0}, {3, 0}, {0, 1}, {3, 1}});
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    // Rerouting with crossing cost 3 on a graph with many parallel edges; paths may cross but must
    // not overlap.
    router.setReroutingEnabled(true);
    router.setCrossingCost(3);
    router.doLayout(g);
    assertNoSharedTrack(g);
  }

  @Test
  public void endsKeepApartBesideACrowdedNode() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] n = {node(g, 180, 20, 60, 50), node(g, 120, 160, 50, 30), node(g, 240, 140, 30, 30), node(g, 10, 90, 50, 40)};
    connect(g, n, new int[][]{{3, 2}, {0, 1}, {2, 3}, {1, 2}, {2, 3}, {2, 1}, {2, 1}, {3, 2}, {0, 3}, {3, 2}, {0, 2}, {1, 0}});
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setGridRoutingEnabled(true);
    router.doLayout(g);
    // node 2 has fewer grid points on its sides than ends, node 3 has room for its six ends
    List ports = new ArrayList();
    for (EdgeCursor ec = n[3].edges(); ec.ok(); ec.next()) {
      // Takes whichever end of the edge lies at n[3]; no two of these ends may share a point.
      YPoint port = ec.edge().source() == n[3] ? g.getSourcePointAbs(ec.edge()) : g.getTargetPointAbs(ec.edge());
      assertFalse("port " + port, ports.contains(port));
      ports.add(port);
    }
  }

  @Test
  public void spreadingKeepsEndsOnFixedPortCandidates() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node s = node(g, 0, 0, 60, 60);
    Node t = node(g, 200, 0, 40, 60);
    PortCandidateSet set = new PortCandidateSet();
    // Offsets are from s's centre (30, 30), so (30, -20) and (30, 20) give (60, 10) and (60, 50)
    // on its right side, the only ports accepted below.
    set.add(PortCandidate.createCandidate(30, -20, 4), 1);
    set.add(PortCandidate.createCandidate(30, 20, 4), 1);
    NodeMap sets = g.createNodeMap();
    sets.set(s, set);
    // Registered under the candidate set key, so the router reads the set for s; t has none.
    g.addDataProvider(PortCandidateSet.NODE_DP_KEY, sets);
    Edge[] edges = {g.createEdge(s, t), g.createEdge(s, t)};
    spreadingRouter().doLayout(g);
    for (int k = 0; k < edges.length; k++) {
      YPoint port = g.getSourcePointAbs(edges[k]);
      assertTrue("port " + port, port.equals(new YPoint(60, 10)) || port.equals(new YPoint(60, 50)));
    }
  }

  @Test
  public void endsLeaveAFullSideRatherThanCrowdIt() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node c = node(g, 200, 200, 40, 40);
    // n[0] is c itself, so every edge starts at c; node 1 lies straight below it and node 4,
    // reached by two edges, to its right.
    Node[] n = {c, node(g, 216, 400, 24, 40), node(g, 140, 300, 40, 40), node(g, 220, 480, 40, 40), node(g, 400, 200, 40, 40)};
    connect(g, n, new int[][]{{0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 4}});
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setCoupledDistances(true);
    router.setMinimumDistance(15);
    router.doLayout(g);
    // the straight edge down takes x = 228, between the spots 15 apart; a third end below would come closer
    List bottom = new ArrayList();
    for (EdgeCursor ec = c.outEdges(); ec.ok(); ec.next()) {
      YPoint port = g.getSourcePointAbs(ec.edge());
      // The loop condition skips ports off the bottom side y = 240; each bottom port must be 15 or
      // more from every earlier one.
      for (int k = 0; port.y == 240 && k < bottom.size(); k++) {
        assertTrue("ports at x " + port.x + " and " + bottom.get(k), Math.abs(port.x - ((Double) bottom.get(k)).doubleValue()) >= 15);
      }
      if (port.y == 240) {
        bottom.add(new Double(port.x));
      }
    }
  }

  // Asserts that no two parallel segments of different edges run side by side closer than the distance.
  private static void assertApart(LayoutGraph g, double distance) {
    // Each segment is stored with its edge, so an edge's own segments are never compared; parallel
    // segments overlapping by a positive length and closer than the distance fail, e.g. (0,
    // 0)-(50, 0) against (20, 3)-(80, 3) gives gap 3 and overlap 30 and fails for distance 5.
    List segments = new ArrayList();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      YPoint[] p = points(g, ec.edge());
      for (int i = 1; i < p.length; i++) {
        for (int k = 0; k < segments.size(); k++) {
          Object[] other = (Object[]) segments.get(k);
          YPoint a = (YPoint) other[0];
          YPoint b = (YPoint) other[1];
          boolean h = p[i - 1].y == p[i].y;
          if (other[2] != ec.edge() && h == (a.y == b.y)) {
            double gap = h ? Math.abs(p[i].y - a.y) : Math.abs(p[i].x - a.x);
            double overlap = h ? Math.min(Math.max(p[i - 1].x, p[i].x), Math.max(a.x, b.x)) - Math.max(Math.min(p[i - 1].x, p[i].x), Math.min(a.x, b.x))
                : Math.min(Math.max(p[i - 1].y, p[i].y), Math.max(a.y, b.y)) - Math.max(Math.min(p[i - 1].y, p[i].y), Math.min(a.y, b.y));
            assertFalse(p[i - 1] + "-" + p[i] + " near " + a + "-" + b, overlap > 0 && gap < distance);
          }
        }
      }
      for (int i = 1; i < p.length; i++) {
        segments.add(new Object[]{p[i - 1], p[i], ec.edge()});
      }
    }
  }

  @Test
  public void spreadingKeepsTheDistanceAlongTheLengthenedSegment() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] n = {node(g, 150, 60, 30, 50), node(g, 20, 50, 40, 40), node(g, 70, 120, 30, 50)};
    connect(g, n, new int[][]{{2, 0}, {0, 2}, {1, 2}, {2, 1}, {0, 2}, {2, 1}, {0, 1}});
    spreadingRouter().doLayout(g);
    // Three edges join nodes 0 and 2 and three join nodes 1 and 2, all of which must stay 5 apart.
    assertApart(g, 5);
  }

  @Test
  public void spreadingKeepsTheDistanceToEdgesInNeighbouringTracks() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] n = {node(g, 230, 0, 40, 50), node(g, 200, 140, 50, 30), node(g, 30, 30, 30, 40), node(g, 50, 170, 50, 40)};
    // {3, 2} appears twice, so two parallel edges must keep 5 from each other and from edges
    // beside them.
    connect(g, n, new int[][]{{3, 2}, {3, 0}, {2, 1}, {3, 2}});
    spreadingRouter().doLayout(g);
    assertApart(g, 5);
  }

  // Counts the crossings of horizontal and vertical segments inside both, between different paths.
  private static int crossings(List paths) {
    // j starts after i, so each pair of paths counts once and a path is never compared with
    // itself.
    int count = 0;
    for (int i = 0; i < paths.size(); i++) {
      for (int j = i + 1; j < paths.size(); j++) {
        YPoint[] p = (YPoint[]) paths.get(i);
        YPoint[] q = (YPoint[]) paths.get(j);
        for (int a = 1; a < p.length; a++) {
          for (int b = 1; b < q.length; b++) {
            // The horizontal candidate goes first, p's segment if horizontal, else q's; a pair
            // counts only if the second is vertical and each crosses strictly inside the other, so
            // two horizontal segments or a touch at an end add nothing.
            YPoint[] h = p[a].y == p[a - 1].y ? new YPoint[]{p[a - 1], p[a], q[b - 1], q[b]} : new YPoint[]{q[b - 1], q[b], p[a - 1], p[a]};
            if (h[0].y == h[1].y && h[2].x == h[3].x && Math.min(h[0].x, h[1].x) < h[2].x && h[2].x < Math.max(h[0].x, h[1].x)
                && Math.min(h[2].y, h[3].y) < h[0].y && h[0].y < Math.max(h[2].y, h[3].y)) {
              count++;
            }
          }
        }
      }
    }
    return count;
  }

  @Test
  public void localCrossingMinimizationUncrossesTheEndsOfANodeSide() {
    // Index 0 holds the run without local crossing minimization, index 1 the run with it, on
    // identical graphs.
    int[] beside = new int[2];
    int[] all = new int[2];
    for (int on = 0; on < 2; on++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node[] n = {node(g, 160, 120, 35, 20), node(g, 360, 280, 35, 20), node(g, 280, 320, 50, 50), node(g, 320, 80, 20, 35),
          node(g, 0, 400, 20, 50), node(g, 200, 400, 35, 35), node(g, 120, 360, 20, 50), node(g, 200, 0, 35, 20)};
      connect(g, n, new int[][]{{6, 3}, {3, 7}, {4, 6}, {4, 6}, {4, 6}, {6, 2}, {6, 2}, {6, 2}, {7, 1}, {6, 4}, {7, 4}, {7, 4}, {7, 4},
          {6, 2}, {6, 2}, {6, 2}, {1, 4}, {3, 7}, {2, 6}, {4, 2}, {5, 3}, {1, 5}, {0, 5}, {5, 4}});
      OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
      router.setLocalCrossingMinimizationEnabled(on == 1);
      router.doLayout(g);
      // the first two segments from node 5 of each of its edges
      List paths = new ArrayList();
      List heads = new ArrayList();
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        assertRouted(g, ec.edge());
        YPoint[] p = points(g, ec.edge());
        paths.add(p);
        for (int end = 0; end < 2; end++) {
          if ((end == 0 ? ec.edge().source() : ec.edge().target()) == n[5]) {
            // Up to the first three points outward from node 5, fewer for a one-segment path, so
            // each head covers at most two segments beside the node.
            YPoint[] head = new YPoint[Math.min(3, p.length)];
            for (int k = 0; k < head.length; k++) {
              head[k] = p[end == 0 ? k : p.length - 1 - k];
            }
            heads.add(head);
          }
        }
      }
      // Crossings among node 5's heads, and among all whole paths.
      beside[on] = crossings(heads);
      all[on] = crossings(paths);
    }
    // edges 20, 21 and 22 at the right side of node 5 cross twice beside it unless their ends are reordered
    assertEquals(2, beside[0]);
    assertEquals(0, beside[1]);
    // Across the whole graph, minimization may not add crossings.
    assertTrue(all[1] + " > " + all[0], all[1] <= all[0]);
  }
}
