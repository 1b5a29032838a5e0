/*
 * Converts between hub-node and bus-edge representations of edge groups and tests two helpers.
 * SegmentGraph merges collinear segments, and PathRestorer routes edges along template paths. In
 * the round trip, the hub is replaced by edges that carry BusDescriptors with shared ids. Those
 * edges are then turned back into a new hub at the point where their paths met.
 */
package y.layout.router;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;

public class BusRepresentationsTest {
  private final DefaultLayoutGraph g = new DefaultLayoutGraph();

  /**
   * Nodes are placed by their centre, so a node of size 30 at (15, 15) spans 0 to 30.
   */
  private Node node(double cx, double cy, double size) {
    Node n = g.createNode();
    g.setSize(n, size, size);
    g.setCenter(n, cx, cy);
    return n;
  }

  /**
   * Ports are given relative to the node centres.
   */
  private Edge edge(Node s, Node t, double sx, double sy, double tx, double ty) {
    Edge e = g.createEdge(s, t);
    g.setSourcePointRel(e, new YPoint(sx, sy));
    g.setTargetPointRel(e, new YPoint(tx, ty));
    return e;
  }

  private YPoint[] points(Edge e) {
    return (YPoint[]) g.getPathList(e).toArray(new YPoint[0]);
  }

  @Test
  public void replacesHubsByBusEdgesAndBack() {
    Node a = node(15, 15, 30);
    Node b = node(215, 15, 30);
    Node c = node(115, 215, 30);
    Node d = node(315, 215, 30);
    Node hub = node(115, 15, 4);
    NodeMap hubs = g.createNodeMap();
    hubs.setBool(hub, true);
    // a, b and c all link to the hub, while c->d is a direct edge apart from it.
    edge(a, hub, 15, 0, 0, 0);
    edge(hub, b, 0, 0, -15, 0);
    edge(hub, c, 0, 0, 0, -15);
    Edge direct = edge(c, d, 15, 0, -15, 0);

    // Edges joined through hubs form one group: the direct edge alone, then the three hub edges.
    EdgeList[] groups = BusRepresentations.toEdgeLists(g, hubs);
    assertEquals(2, groups.length);
    assertEquals(1, groups[0].size());
    assertEquals(3, groups[1].size());

    EdgeMap descriptors = g.createEdgeMap();
    // The hub is removed and busEdges holds 4 edges, the direct edge among them.
    EdgeList busEdges = BusRepresentations.replaceHubsBySubgraph(g, hubs, descriptors);
    assertFalse(g.contains(hub));
    assertEquals(4, busEdges.size());
    Object busId = null;
    for (EdgeCursor ec = busEdges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      BusDescriptor bd = (BusDescriptor) descriptors.get(e);
      if (e.source() == a && e.target() == c) {
        busId = bd.getID();
        // The path goes from a's port at (30, 15), bends at the former hub centre (115, 15) and
        // runs down to c's port at (115, 200).
        assertArrayEquals(new YPoint[]{new YPoint(30, 15), new YPoint(115, 15), new YPoint(115, 200)}, points(e));
      } else if (e.source() == b && e.target() == c) {
        assertArrayEquals(new YPoint[]{new YPoint(200, 15), new YPoint(115, 15), new YPoint(115, 200)}, points(e));
      }
    }
    assertNotNull(busId);
    for (EdgeCursor ec = busEdges.edges(); ec.ok(); ec.next()) {
      // Every edge except direct shares the bus id, and direct carries a different one.
      assertEquals(ec.edge() != direct, busId.equals(((BusDescriptor) descriptors.get(ec.edge())).getID()));
    }

    // back to hubs: the bus of a, b, c gets one new hub where the paths met
    EdgeMap ids = g.createEdgeMap();
    // ids receives, for each created edge, the id of the bus that edge belongs to.
    BusRepresentations.replaceSubgraphByHubs(g, busEdges.edges(), descriptors, ids);
    NodeMap newHubs = g.createNodeMap();
    Node newHub = null;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Node s = ec.edge().source();
      // Any source outside the four original nodes is a new hub.
      if (s != a && s != b && s != c && s != d) {
        newHubs.setBool(s, true);
        newHub = busId.equals(ids.get(ec.edge())) ? s : newHub;
      }
    }
    // The new hub sits where the bus paths met, at the old hub's centre.
    assertEquals(new YPoint(115, 15), g.getCenter(newHub));
    assertEquals(3, newHub.degree());
    groups = BusRepresentations.toEdgeLists(g, newHubs);
    assertEquals(2, groups.length);
    assertEquals(3, (groups[0].contains(newHub.firstOutEdge()) ? groups[0] : groups[1]).size());
  }

  private static Node point(LayoutGraph lg, double cx, double cy) {
    Node n = lg.createNode();
    lg.setSize(n, 10, 10);
    lg.setCenter(n, cx, cy);
    return n;
  }

  @Test
  public void segmentGraphJoinsTheNeighboursOfARemovedCollinearNode() {
    BusRepresentations.SegmentGraph sg = new BusRepresentations.SegmentGraph();
    LayoutGraph lg = sg.getGraph();
    Node a = point(lg, 0, 0);
    Node b = point(lg, 100, 0);
    Node c = point(lg, 200, 0);
    lg.createEdge(a, b);
    lg.createEdge(c, b);
    // b lies on the line between a and c, so processing removes b and joins a to c with one edge.
    sg.processSweepLists();
    assertFalse(lg.contains(b));
    assertEquals(1, lg.E());
    Edge e = lg.firstEdge();
    assertTrue(e.source() == a && e.target() == c || e.source() == c && e.target() == a);
  }

  @Test
  public void pathRestorerLeavesOutTemplateEdgesThatNoRestoredPathReaches() {
    DefaultLayoutGraph template = new DefaultLayoutGraph();
    Node root = point(template, 100, 0);
    Edge toLeft = template.createEdge(root, point(template, 0, 0));
    Edge toRight = template.createEdge(root, point(template, 200, 0));
    template.createEdge(point(template, 0, 100), point(template, 100, 100)); // apart from the restored path
    Edge e = g.createEdge(node(0, 0, 10), node(200, 0, 10));
    EdgeMap sources = g.createEdgeMap();
    EdgeMap targets = g.createEdgeMap();
    sources.set(e, toLeft);
    targets.set(e, toRight);
    BusRepresentations.PathRestorer restorer = new BusRepresentations.PathRestorer();
    restorer.routeEdges(g.edges(), template, sources, targets);
    // e's path runs through the template root at (100, 0), joining the two template edges.
    assertArrayEquals(new YPoint[]{new YPoint(0, 0), new YPoint(100, 0), new YPoint(200, 0)}, points(e));
    assertTrue(restorer.getFailedEdges().isEmpty());
  }
}
