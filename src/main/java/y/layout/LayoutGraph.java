package y.layout;

import java.awt.Rectangle;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;

/**
 * A graph whose nodes and edges have layouts (boxes, ports and bends) and labels.
 * Port offsets are relative to the node centres; bends are absolute.
 */
public abstract class LayoutGraph extends Graph implements GraphLayout {

  /** Creates an empty layout graph. */
  protected LayoutGraph() {
  }

  /** Returns the layout of the given node. */
  public abstract NodeLayout getLayout(Node v);

  /** Returns the layout of the given edge. */
  public abstract EdgeLayout getLayout(Edge e);

  /** Returns the label layouts of the given node (never null). */
  public abstract NodeLabelLayout[] getLabelLayout(Node v);

  /** Returns the label layouts of the given edge (never null). */
  public abstract EdgeLabelLayout[] getLabelLayout(Edge e);

  /** Returns the node that owns the given label. */
  public abstract Node getFeature(NodeLabelLayout label);

  /** Returns the edge that owns the given label. */
  public abstract Edge getFeature(EdgeLabelLayout label);

  /** Returns the layout of the given node. */
  public NodeLayout getNodeLayout(Object v) {
    return getLayout((Node) v);
  }

  /** Returns the layout of the given edge. */
  public EdgeLayout getEdgeLayout(Object e) {
    return getLayout((Edge) e);
  }

  /** Returns the label layouts of the given node. */
  public NodeLabelLayout[] getNodeLabelLayout(Node v) {
    return getLabelLayout(v);
  }

  /** Returns the label layouts of the given edge. */
  public EdgeLabelLayout[] getEdgeLabelLayout(Edge e) {
    return getLabelLayout(e);
  }

  /** Returns the x-coordinate of the node's upper-left corner. */
  public double getX(Node v) {
    return getLayout(v).getX();
  }

  /** Returns the y-coordinate of the node's upper-left corner. */
  public double getY(Node v) {
    return getLayout(v).getY();
  }

  /** Returns the width of the node. */
  public double getWidth(Node v) {
    return getLayout(v).getWidth();
  }

  /** Returns the height of the node. */
  public double getHeight(Node v) {
    return getLayout(v).getHeight();
  }

  /** Returns the x-coordinate of the node's centre. */
  public double getCenterX(Node v) {
    NodeLayout l = getLayout(v);
    return l.getX() + l.getWidth() / 2;
  }

  /** Returns the y-coordinate of the node's centre. */
  public double getCenterY(Node v) {
    NodeLayout l = getLayout(v);
    return l.getY() + l.getHeight() / 2;
  }

  /** Returns the centre of the node. */
  public YPoint getCenter(Node v) {
    return new YPoint(getCenterX(v), getCenterY(v));
  }

  /** Moves the node so that its centre is at (x, y). */
  public void setCenter(Node v, double x, double y) {
    NodeLayout l = getLayout(v);
    l.setLocation(x - l.getWidth() / 2, y - l.getHeight() / 2);
  }

  /** Moves the node so that its centre is at the given point. */
  public void setCenter(Node v, YPoint p) {
    setCenter(v, p.x, p.y);
  }

  /** Returns the upper-left corner of the node. */
  public YPoint getLocation(Node v) {
    NodeLayout l = getLayout(v);
    return new YPoint(l.getX(), l.getY());
  }

  /** Moves the node's upper-left corner to (x, y). */
  public void setLocation(Node v, double x, double y) {
    getLayout(v).setLocation(x, y);
  }

  /** Moves the node's upper-left corner to the given point. */
  public void setLocation(Node v, YPoint p) {
    getLayout(v).setLocation(p.x, p.y);
  }

  /** Returns the size of the node. */
  public YDimension getSize(Node v) {
    NodeLayout l = getLayout(v);
    return new YDimension(l.getWidth(), l.getHeight());
  }

  /** Resizes the node, keeping its upper-left corner. */
  public void setSize(Node v, double width, double height) {
    getLayout(v).setSize(width, height);
  }

  /** Resizes the node, keeping its upper-left corner. */
  public void setSize(Node v, YDimension size) {
    getLayout(v).setSize(size.width, size.height);
  }

  /** Returns the box of the node. */
  public YRectangle getRectangle(Node v) {
    NodeLayout l = getLayout(v);
    return new YRectangle(l.getX(), l.getY(), l.getWidth(), l.getHeight());
  }

  /** Returns the source port offset from the source node's centre. */
  public YPoint getSourcePointRel(Edge e) {
    return getLayout(e).getSourcePoint();
  }

  /** Returns the target port offset from the target node's centre. */
  public YPoint getTargetPointRel(Edge e) {
    return getLayout(e).getTargetPoint();
  }

  /** Sets the source port offset from the source node's centre. */
  public void setSourcePointRel(Edge e, YPoint p) {
    getLayout(e).setSourcePoint(p);
  }

  /** Sets the target port offset from the target node's centre. */
  public void setTargetPointRel(Edge e, YPoint p) {
    getLayout(e).setTargetPoint(p);
  }

  /** Returns the absolute source port. */
  public YPoint getSourcePointAbs(Edge e) {
    YPoint p = getLayout(e).getSourcePoint();
    return new YPoint(getCenterX(e.source()) + p.x, getCenterY(e.source()) + p.y);
  }

  /** Returns the absolute target port. */
  public YPoint getTargetPointAbs(Edge e) {
    YPoint p = getLayout(e).getTargetPoint();
    return new YPoint(getCenterX(e.target()) + p.x, getCenterY(e.target()) + p.y);
  }

  /** Sets the absolute source port. */
  public void setSourcePointAbs(Edge e, YPoint p) {
    getLayout(e).setSourcePoint(new YPoint(p.x - getCenterX(e.source()), p.y - getCenterY(e.source())));
  }

  /** Sets the absolute target port. */
  public void setTargetPointAbs(Edge e, YPoint p) {
    getLayout(e).setTargetPoint(new YPoint(p.x - getCenterX(e.target()), p.y - getCenterY(e.target())));
  }

  /** Returns the bends of the edge as a list of YPoints. */
  public YList getPointList(Edge e) {
    EdgeLayout l = getLayout(e);
    YList list = new YList();
    for (int i = 0; i < l.pointCount(); i++) {
      list.add(l.getPoint(i));
    }
    return list;
  }

  /** Returns the bends of the edge as a path. */
  public YPointPath getPoints(Edge e) {
    return new YPointPath(toArray(getPointList(e)));
  }

  /** Replaces the bends of the edge by the given list of YPoints. */
  public void setPoints(Edge e, YList points) {
    EdgeLayout l = getLayout(e);
    l.clearPoints();
    for (YCursor c = points.cursor(); c.ok(); c.next()) {
      YPoint p = (YPoint) c.current();
      l.addPoint(p.x, p.y);
    }
  }

  /** Returns the absolute source port, the bends and the absolute target port as a list of YPoints. */
  public YList getPathList(Edge e) {
    YList list = getPointList(e);
    list.addFirst(getSourcePointAbs(e));
    list.addLast(getTargetPointAbs(e));
    return list;
  }

  /** Returns the absolute source port, the bends and the absolute target port as a path. */
  public YPointPath getPath(Edge e) {
    return new YPointPath(toArray(getPathList(e)));
  }

  /** Sets ports and bends from a list of at least two YPoints: source port, bends, target port. */
  public void setPath(Edge e, YList path) {
    setPath(e, toArray(path));
  }

  /** Sets ports and bends from a path of at least two points: source port, bends, target port. */
  public void setPath(Edge e, YPointPath path) {
    setPath(e, path.toArray());
  }

  private void setPath(Edge e, YPoint[] pts) {
    EdgeLayout l = getLayout(e);
    l.clearPoints();
    for (int i = 1; i < pts.length - 1; i++) {
      l.addPoint(pts[i].x, pts[i].y);
    }
    setSourcePointAbs(e, pts[0]);
    setTargetPointAbs(e, pts[pts.length - 1]);
  }

  private static YPoint[] toArray(YList list) {
    YPoint[] a = new YPoint[list.size()];
    int i = 0;
    for (YCursor c = list.cursor(); c.ok(); c.next()) {
      a[i++] = (YPoint) c.current();
    }
    return a;
  }

  /** Returns the integer rectangle enclosing all nodes and edge paths. */
  public Rectangle getBoundingBox() {
    return LayoutTool.getBoundingBox(this, nodes(), edges(), false).getBounds();
  }
}
