package y.layout;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;

/**
 * Static helpers on layout graphs: bounding boxes, moving subgraphs and clipping edge paths.
 */
public class LayoutTool {
  private LayoutTool() {
  }

  /** Returns the bounding box of the given nodes, or a box of width -1 if there are none. */
  public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nodes) {
    return getBoundingBox(graph, nodes, null, false);
  }

  /**
   * Returns the bounding box of the given nodes, the paths of the given edges and, if asked, their labels.
   * The box has width -1 if it is empty. The edge cursor may be null.
   */
  public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges, boolean withLabels) {
    Rectangle2D r = null;
    for (; nodes.ok(); nodes.next()) {
      Node v = nodes.node();
      r = add(r, graph.getRectangle(v));
      if (withLabels) {
        NodeLabelLayout[] ls = graph.getLabelLayout(v);
        for (int i = 0; i < ls.length; i++) {
          r = add(r, ls[i].getLabelModel().getLabelPlacement(ls[i].getOrientedBox().getSize(),
              graph.getLayout(v), ls[i].getModelParameter()).getBoundingBox());
        }
      }
    }
    for (; edges != null && edges.ok(); edges.next()) {
      Edge e = edges.edge();
      YPoint[] path = graph.getPath(e).toArray();
      for (int i = 0; i < path.length; i++) {
        r = add(r, new YRectangle(path[i].x, path[i].y, 0, 0));
      }
      if (withLabels) {
        EdgeLabelLayout[] ls = graph.getLabelLayout(e);
        for (int i = 0; i < ls.length; i++) {
          r = add(r, ls[i].getLabelModel().getLabelPlacement(ls[i].getOrientedBox().getSize(), graph.getLayout(e),
              graph.getLayout(e.source()), graph.getLayout(e.target()), ls[i].getModelParameter()).getBoundingBox());
        }
      }
    }
    return r == null ? new Rectangle2D.Double(0, 0, -1, -1) : r;
  }

  private static Rectangle2D add(Rectangle2D r, YRectangle b) {
    if (r == null) {
      return new Rectangle2D.Double(b.x, b.y, b.width, b.height);
    }
    r.add(b.x, b.y);
    r.add(b.x + b.width, b.y + b.height);
    return r;
  }

  /** Moves the given nodes and the bends of the edges between them by (dx, dy). */
  public static void moveSubgraph(LayoutGraph graph, NodeCursor nodes, double dx, double dy) {
    Set moved = new HashSet();
    for (; nodes.ok(); nodes.next()) {
      Node v = nodes.node();
      moved.add(v);
      NodeLayout l = graph.getLayout(v);
      l.setLocation(l.getX() + dx, l.getY() + dy);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (moved.contains(e.source()) && moved.contains(e.target())) {
        EdgeLayout l = graph.getLayout(e);
        for (int i = 0; i < l.pointCount(); i++) {
          YPoint p = l.getPoint(i);
          l.setPoint(i, p.x + dx, p.y + dy);
        }
      }
    }
  }

  /**
   * Returns the path of the edge cut where it leaves the source box and enters the target box,
   * both boxes grown by <code>inset</code>. Ends lying outside their box are kept.
   */
  public static YPointPath getEdgeClippedOnBB(EdgeLayout edge, NodeLayout source, NodeLayout target, double inset) {
    List pts = new ArrayList();
    YPoint sp = edge.getSourcePoint();
    YPoint tp = edge.getTargetPoint();
    pts.add(new YPoint(source.getX() + source.getWidth() / 2 + sp.x, source.getY() + source.getHeight() / 2 + sp.y));
    for (int i = 0; i < edge.pointCount(); i++) {
      pts.add(edge.getPoint(i));
    }
    pts.add(new YPoint(target.getX() + target.getWidth() / 2 + tp.x, target.getY() + target.getHeight() / 2 + tp.y));
    clipStart(pts, source, inset);
    Collections.reverse(pts);
    clipStart(pts, target, inset);
    Collections.reverse(pts);
    return new YPointPath((YPoint[]) pts.toArray(new YPoint[pts.size()]));
  }

  /** Drops the leading points inside the grown box and puts the exit point on its border first. */
  private static void clipStart(List pts, NodeLayout box, double inset) {
    double x1 = box.getX() - inset;
    double y1 = box.getY() - inset;
    double x2 = box.getX() + box.getWidth() + inset;
    double y2 = box.getY() + box.getHeight() + inset;
    int out = 0;
    while (out < pts.size() && inside((YPoint) pts.get(out), x1, y1, x2, y2)) {
      out++;
    }
    if (out == 0 || out == pts.size()) {
      return;
    }
    YPoint p = (YPoint) pts.get(out - 1);
    YPoint q = (YPoint) pts.get(out);
    double dx = q.x - p.x;
    double dy = q.y - p.y;
    double t = 1;
    if (dx > 0) {
      t = Math.min(t, (x2 - p.x) / dx);
    } else if (dx < 0) {
      t = Math.min(t, (x1 - p.x) / dx);
    }
    if (dy > 0) {
      t = Math.min(t, (y2 - p.y) / dy);
    } else if (dy < 0) {
      t = Math.min(t, (y1 - p.y) / dy);
    }
    for (int i = 0; i < out; i++) {
      pts.remove(0);
    }
    pts.add(0, new YPoint(p.x + t * dx, p.y + t * dy));
  }

  private static boolean inside(YPoint p, double x1, double y1, double x2, double y2) {
    return p.x > x1 && p.x < x2 && p.y > y1 && p.y < y2;
  }
}
