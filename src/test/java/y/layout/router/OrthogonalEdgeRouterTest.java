package y.layout.router;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;

public class OrthogonalEdgeRouterTest {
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
      assertTrue("orthogonal " + path, p[i].x == p[i - 1].x ^ p[i].y == p[i - 1].y);
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        YRectangle r = g.getRectangle(nc.node());
        assertFalse("crosses a node " + path, Math.min(p[i].x, p[i - 1].x) < r.x + r.width && Math.max(p[i].x, p[i - 1].x) > r.x
            && Math.min(p[i].y, p[i - 1].y) < r.y + r.height && Math.max(p[i].y, p[i - 1].y) > r.y);
      }
    }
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
    String abPath = g.getPathList(ab).toString();
    String acPath = g.getPathList(ac).toString();
    EdgeMap marked = g.createEdgeMap();
    marked.setBool(bc, true);
    g.addDataProvider("marked", marked);
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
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
      assertEquals(40, g.getSourcePointAbs(edges[i]).x, 0);
      for (int j = 0; j < i; j++) {
        assertFalse(g.getSourcePointAbs(edges[i]).equals(g.getSourcePointAbs(edges[j])));
      }
    }
  }

  @Test
  public void gridRoutingPutsBendsOnTheGrid() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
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
        assertTrue("bend on grid " + bend, bend.x % 10 == 0 && bend.y % 10 == 0);
      }
    }
  }
}
