package y.layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.util.Maps;

/**
 * Lays out a forest of rooted trees: each subtree is placed by the {@link NodePlacer} of its root, bottom-up, and
 * the trees are put side by side. Nodes without a placer use a {@link SimpleNodePlacer}, nodes without a port
 * assignment a {@link DefaultPortAssignment}.
 */
public class GenericTreeLayouter implements Layouter {
  /** Data provider key for the {@link NodePlacer} of each node. */
  public static final Object NODE_PLACER_DPKEY = "y.layout.tree.GenericTreeLayouter.NODE_PLACER_DPKEY";
  /** Data provider key for the {@link PortAssignment} of each node. */
  public static final Object PORT_ASSIGNMENT_DPKEY = "y.layout.tree.GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY";
  /** Data provider key for the comparator that orders the outgoing edges of each node. */
  public static final Object CHILD_COMPARATOR_DPKEY = "y.layout.tree.GenericTreeLayouter.CHILD_COMPARATOR_DPKEY";

  private static final double TREE_SPACING = 20;

  private final NodePlacer defaultPlacer = new SimpleNodePlacer();
  private final PortAssignment defaultPortAssignment = new DefaultPortAssignment();

  /** Creates a tree layouter. */
  public GenericTreeLayouter() {
  }

  /** Returns whether the graph is a forest of trees with edges directed away from the roots. */
  public boolean canLayout(LayoutGraph graph) {
    return topDown(graph).size() == graph.nodeCount();
  }

  /** Lays out the forest; throws an IllegalArgumentException for other graphs. */
  public void doLayout(LayoutGraph graph) {
    if (!canLayout(graph)) {
      throw new IllegalArgumentException("Graph is not a rooted forest");
    }
    DataMap placers = Maps.createHashedDataMap();
    DataMap ports = Maps.createHashedDataMap();
    DataMap comparators = Maps.createHashedDataMap();
    DataProvider placerDp = graph.getDataProvider(NODE_PLACER_DPKEY);
    DataProvider portDp = graph.getDataProvider(PORT_ASSIGNMENT_DPKEY);
    DataProvider comparatorDp = graph.getDataProvider(CHILD_COMPARATOR_DPKEY);
    Node[] nodes = graph.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      Node v = nodes[i];
      // A placer given as null by the provider falls back to the default, like a missing provider.
      NodePlacer placer = placerDp != null && placerDp.get(v) != null ? (NodePlacer) placerDp.get(v) : defaultPlacer;
      placers.set(v, placer);
      ports.set(v, portDp != null && portDp.get(v) != null ? portDp.get(v) : defaultPortAssignment);
      // The placer's own comparator may be null; such nodes keep their out-edge order.
      comparators.set(v, comparatorDp != null && comparatorDp.get(v) != null ? comparatorDp.get(v)
          : placer.createComparator());
    }
    List processors = new ArrayList();
    for (int i = 0; i < nodes.length; i++) {
      // Processors are created only after all three maps are filled, because preProcess receives
      // them; the maps are read again afterwards, so its changes take effect.
      Processor p = ((NodePlacer) placers.get(nodes[i])).createProcessor(this, graph, nodes[i]);
      if (p != null) {
        p.preProcess(placers, ports, comparators);
        processors.add(p);
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Comparator c = (Comparator) comparators.get(nc.node());
      if (c != null) {
        // The out-edge order set here is the child order the placers see.
        nc.node().sortOutEdges(c);
      }
    }
    // Computed again after preProcess, so the order reflects any change made by the processors.
    NodeList order = topDown(graph);
    DataMap connectors = Maps.createHashedDataMap();
    for (int i = 0; i < order.size(); i++) {
      Node v = (Node) order.get(i);
      if (v.inDegree() == 0) {
        // Roots get -1. Parents come before children in the order, so each placer sets its
        // children's values before they are read.
        connectors.setInt(v, -1);
      }
      ((NodePlacer) placers.get(v)).determineChildConnectors(v, connectors);
    }
    DataMap nodeShapes = Maps.createHashedDataMap();
    DataMap subtreeShapes = Maps.createHashedDataMap();
    // Reverse top-down order places every child before its parent, so subtreeShapes holds all
    // child shapes when the parent's placer runs.
    for (int i = order.size() - 1; i >= 0; i--) {
      Node v = (Node) order.get(i);
      ((PortAssignment) ports.get(v)).assignPorts(graph, v);
      nodeShapes.set(v, new SubtreeShape(graph, v));
      SubtreeShape s = ((NodePlacer) placers.get(v)).placeSubtree(nodeShapes, subtreeShapes, graph, v,
          (byte) connectors.getInt(v));
      YPoint c = graph.getCenter(v);
      // Puts the root's center at the origin, the reference place that anchored marks.
      s.move(-c.x, -c.y);
      s.anchored = true;
      subtreeShapes.set(v, s);
    }
    double x = 0;
    for (int i = 0; i < order.size(); i++) {
      Node v = (Node) order.get(i);
      if (v.inDegree() == 0) {
        SubtreeShape s = (SubtreeShape) subtreeShapes.get(v);
        Rectangle2D b = s.getBounds();
        // Each tree's left edge goes to x and its top to y 0. Trees 100 and 60 wide span x 0..100
        // and 120..180.
        s.move(x - b.getX(), -b.getY());
        x += b.getWidth() + TREE_SPACING;
      }
    }
    // Processors finish in the reverse of their creation order.
    for (int i = processors.size() - 1; i >= 0; i--) {
      ((Processor) processors.get(i)).postProcess();
    }
  }

  /**
   * The nodes reachable from the nodes without incoming edges, parents before children; it holds every node only
   * if the graph is a rooted forest.
   */
  private static NodeList topDown(LayoutGraph graph) {
    NodeList order = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() == 0) {
        order.add(nc.node());
      }
    }
    for (int i = 0; i < order.size(); i++) {
      Node v = (Node) order.get(i);
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        // A child joins only through its single incoming edge, so each node is added at most once,
        // and nodes with several parents or on cycles never are.
        if (e.target().inDegree() == 1) {
          order.add(e.target());
        }
      }
    }
    return order;
  }

  /**
   * The placed part of a tree: the nodes of a subtree with the routes of its edges, reserved areas, and the end of
   * the root's incoming edge that its placer routed around the root.
   */
  public static class SubtreeShape {
    final LayoutGraph graph;
    /**
     * The root is always first; getNode reads it from there.
     */
    final List nodes = new ArrayList();
    final List edges = new ArrayList();
    /** Reserved real boxes {minX, minY, maxX, maxY}. */
    final List rects = new ArrayList();
    /** Real points {x, y} of the end of the root's incoming edge, the farthest from the root first. */
    final List connector = new ArrayList();
    /** Whether the root has been put at its reference place for placing. */
    boolean anchored;

    SubtreeShape(LayoutGraph graph, Node root) {
      this.graph = graph;
      nodes.add(root);
    }

    /** Returns the root of the subtree. */
    public Node getNode() {
      return (Node) nodes.get(0);
    }

    /** Moves everything in the shape. */
    void move(double dx, double dy) {
      // Node and edge layouts are changed in the graph; merged rects are the same arrays, so they
      // move with every shape holding them.
      for (int i = 0; i < nodes.size(); i++) {
        NodeLayout l = graph.getLayout((Node) nodes.get(i));
        l.setLocation(l.getX() + dx, l.getY() + dy);
      }
      for (int i = 0; i < edges.size(); i++) {
        EdgeLayout l = graph.getLayout((Edge) edges.get(i));
        for (int j = 0; j < l.pointCount(); j++) {
          YPoint p = l.getPoint(j);
          l.setPoint(j, p.x + dx, p.y + dy);
        }
      }
      for (int i = 0; i < rects.size(); i++) {
        double[] r = (double[]) rects.get(i);
        r[0] += dx;
        r[1] += dy;
        r[2] += dx;
        r[3] += dy;
      }
      for (int i = 0; i < connector.size(); i++) {
        double[] p = (double[]) connector.get(i);
        p[0] += dx;
        p[1] += dy;
      }
    }

    /** Adds the nodes, edges and reserved areas of the other shape to this one. */
    void merge(SubtreeShape other) {
      // The other shape's connector is not carried over; only this root's connector remains.
      nodes.addAll(other.nodes);
      edges.addAll(other.edges);
      rects.addAll(other.rects);
    }

    /** Returns the real boxes {minX, minY, maxX, maxY} of the nodes, reserved areas and edge segments. */
    List getBoxes() {
      List boxes = new ArrayList();
      for (int i = 0; i < nodes.size(); i++) {
        NodeLayout l = graph.getLayout((Node) nodes.get(i));
        boxes.add(new double[]{l.getX(), l.getY(), l.getX() + l.getWidth(), l.getY() + l.getHeight()});
      }
      boxes.addAll(rects);
      for (int i = 0; i < edges.size(); i++) {
        Edge e = (Edge) edges.get(i);
        List path = new ArrayList(graph.getPathList(e));
        addSegments(boxes, path);
      }
      if (!connector.isEmpty()) {
        List path = new ArrayList();
        for (int i = 0; i < connector.size(); i++) {
          double[] p = (double[]) connector.get(i);
          path.add(new YPoint(p[0], p[1]));
        }
        // The connector ends at the target point of the root's first incoming edge, so the root
        // needs one.
        path.add(graph.getTargetPointAbs(getNode().firstInEdge()));
        addSegments(boxes, path);
      }
      return boxes;
    }

    /** Returns the real bounds of the shape. */
    Rectangle2D getBounds() {
      List boxes = getBoxes();
      Rectangle2D.Double r = null;
      for (int i = 0; i < boxes.size(); i++) {
        double[] b = (double[]) boxes.get(i);
        Rectangle2D.Double box = new Rectangle2D.Double(b[0], b[1], b[2] - b[0], b[3] - b[1]);
        if (r == null) {
          r = box;
        } else {
          r.add(box);
        }
      }
      // Never null, since the root's box is always among the boxes.
      return r;
    }

    private static void addSegments(List boxes, List path) {
      for (int i = 0; i + 1 < path.size(); i++) {
        YPoint p = (YPoint) path.get(i);
        YPoint q = (YPoint) path.get(i + 1);
        // Each segment's box is widened by NodeShape.PAD on every side.
        boxes.add(new double[]{Math.min(p.x, q.x) - NodeShape.PAD, Math.min(p.y, q.y) - NodeShape.PAD,
            Math.max(p.x, q.x) + NodeShape.PAD, Math.max(p.y, q.y) + NodeShape.PAD});
      }
    }
  }
}
