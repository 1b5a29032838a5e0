package y.layout.tree;

import y.base.Edge;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

/**
 * Builds the edge routes of the node placers in their model orientation. Sides are numbered 0 north, 1 east,
 * 2 south and 3 west.
 */
class Connector {
  /** The distance between two rings of connector routes around a node. */
  static final double RING = 10;

  /** A point through which all edges from a parent to its children pass. */
  static class ChildAnchor {
    final YPoint point;

    /** Creates an anchor at the point, given relative to the middle of the parent's model bottom side. */
    ChildAnchor(YPoint point) {
      this.point = point;
    }
  }

  /**
   * Routes the edge from its parent to a placed child: from the source port (or the anchor) along the axis of the
   * source (or anchor) side, with one bend, to the end of the child's connector or to the target port. An edge that
   * ends on a target side enters it along the perpendicular, turning one {@link #RING} before the side if needed.
   */
  static class EdgeConnector {
    private final AbstractRotatableNodePlacer.Matrix matrix;
    private final LayoutGraph graph;
    private final Edge edge;
    private final NodeShape child;
    private ChildAnchor anchor;
    private int anchorSide;
    private int sourceSide;
    private int targetSide = -1;

    EdgeConnector(AbstractRotatableNodePlacer.Matrix matrix, LayoutGraph graph, Edge edge, NodeShape child) {
      this.matrix = matrix;
      this.graph = graph;
      this.edge = edge;
      this.child = child;
    }

    void setAnchor(ChildAnchor anchor) {
      this.anchor = anchor;
    }

    /** Sets the side whose axis the route follows when it leaves the anchor. */
    void setAnchorSide(int side) {
      anchorSide = side;
    }

    /** Sets the side whose axis the route follows when it leaves the source port (default 0, vertical). */
    void setSourceSide(int side) {
      sourceSide = side;
    }

    /** Sets the side of the child node on whose middle the edge ends, unless the child has a connector. */
    void setTargetSide(int side) {
      targetSide = side;
    }

    /** Routes the edge at the current place of the child and adds it to the child's subtree shape. */
    void connect() {
      child.normalize();
      GenericTreeLayouter.SubtreeShape s = child.getSubtreeShape();
      if (s.connector.isEmpty() && targetSide >= 0) {
        double[] b = child.getRootBox();
        YPoint p = NodeShape.transform(matrix, targetSide == 1 ? b[2] : targetSide == 3 ? b[0] : (b[0] + b[2]) / 2,
            targetSide == 0 ? b[1] : targetSide == 2 ? b[3] : (b[1] + b[3]) / 2);
        YPoint c = graph.getCenter(edge.target());
        graph.setTargetPointRel(edge, new YPoint(p.x - c.x, p.y - c.y));
      }
      YPoint source = graph.getSourcePointAbs(edge);
      YPoint target = graph.getTargetPointAbs(edge);
      double[] first = s.connector.isEmpty() ? null : (double[]) s.connector.get(0);
      YPoint end = model(first == null ? target : new YPoint(first[0], first[1]));
      YPoint from = model(source);
      int side = sourceSide;
      YPoint[] bends = new YPoint[3];
      if (anchor != null) {
        NodeLayout l = graph.getLayout(edge.source());
        double[] b = NodeShape.box(matrix.getInverse(), l.getX(), l.getY(), l.getX() + l.getWidth(),
            l.getY() + l.getHeight());
        from = new YPoint((b[0] + b[2]) / 2 + anchor.point.x, b[3] + anchor.point.y);
        bends[0] = from;
        side = anchorSide;
      }
      if (from.x != end.x && from.y != end.y) {
        if (first == null && targetSide >= 0 && targetSide % 2 == side % 2) {
          // one bend would run the last segment along the target side: turn one ring before it instead
          double d = targetSide == 0 || targetSide == 3 ? -RING : RING;
          bends[1] = side % 2 == 0 ? new YPoint(from.x, end.y + d) : new YPoint(end.x + d, from.y);
          bends[2] = side % 2 == 0 ? new YPoint(end.x, end.y + d) : new YPoint(end.x + d, end.y);
        } else {
          bends[1] = side % 2 == 0 ? new YPoint(from.x, end.y) : new YPoint(end.x, from.y);
        }
      }
      YList points = new YList();
      YPoint last = source;
      for (int i = 0; i < bends.length; i++) {
        if (bends[i] != null) {
          last = add(points, last, NodeShape.transform(matrix, bends[i].x, bends[i].y));
        }
      }
      for (int i = 0; i < s.connector.size(); i++) {
        double[] p = (double[]) s.connector.get(i);
        last = add(points, last, new YPoint(p[0], p[1]));
      }
      if (last.equals(target) && !points.isEmpty()) {
        points.popLast();
      }
      graph.setPoints(edge, points);
      s.connector.clear();
      s.edges.add(edge);
    }

    /** Routes the edge once the child has reached its final place. */
    void finish() {
      connect();
    }

    private YPoint model(YPoint p) {
      return AbstractRotatableNodePlacer.translatePoint(matrix, p);
    }

    /** Appends the point unless it repeats the previous one, and returns the last point of the route. */
    private static YPoint add(YList points, YPoint last, YPoint p) {
      if (p.equals(last)) {
        return last;
      }
      points.add(p);
      return p;
    }
  }

  /**
   * Routes the incoming edge of a subtree root around the root node on rings at multiples of {@link #RING}, and
   * reserves rings beside the node in the subtree shape.
   */
  static class NodeConnector {
    private final NodeShape node;
    private final NodeShape shape;
    private int lastSide = -1;
    private double lastX;
    private double lastY;

    NodeConnector(NodeShape rootNodeShape, NodeShape subtreeShape) {
      node = rootNodeShape;
      shape = subtreeShape;
      shape.normalize();
    }

    void connectNorth(int layer, boolean reserve) {
      connect(0, layer, reserve);
    }

    void connectEast(int layer, boolean reserve) {
      connect(1, layer, reserve);
    }

    void connectSouth(int layer, boolean reserve) {
      connect(2, layer, reserve);
    }

    void connectWest(int layer, boolean reserve) {
      connect(3, layer, reserve);
    }

    void setTopLayer(int layers) {
      reserve(0, layers);
    }

    void setRightLayer(int layers) {
      reserve(1, layers);
    }

    void setBottomLayer(int layers) {
      reserve(2, layers);
    }

    void setLeftLayer(int layers) {
      reserve(3, layers);
    }

    /** Appends a route point on the ring of the layer beside the side, with a corner from the previous point. */
    private void connect(int side, int layer, boolean reserve) {
      double[] b = node.getRootBox();
      double r = (layer + 1) * RING;
      double x = side == 1 ? b[2] + r : side == 3 ? b[0] - r : (b[0] + b[2]) / 2;
      double y = side == 0 ? b[1] - r : side == 2 ? b[3] + r : (b[1] + b[3]) / 2;
      if (lastSide >= 0 && lastSide % 2 != side % 2) {
        if (side % 2 == 1) {
          shape.addConnectorPoint(x, lastY);
        } else {
          shape.addConnectorPoint(lastX, y);
        }
      }
      shape.addConnectorPoint(x, y);
      lastSide = side;
      lastX = x;
      lastY = y;
      if (reserve) {
        reserve(side, layer + 1);
      }
    }

    /** Reserves the given number of rings beside the side of the root node. */
    private void reserve(int side, int layers) {
      double[] b = node.getRootBox();
      double d = layers * RING;
      shape.addBox(new double[]{side == 3 ? b[0] - d : side == 1 ? b[2] : b[0], side == 0 ? b[1] - d : side == 2 ? b[3] : b[1],
          side == 1 ? b[2] + d : side == 3 ? b[0] : b[2], side == 2 ? b[3] + d : side == 0 ? b[1] : b[3]});
    }
  }
}
