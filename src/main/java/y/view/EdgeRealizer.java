package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.EdgeLayout;

/**
 * The visual representation of an edge: ports (offsets from the node centres), bends, line colour and type,
 * arrows and selection state. The path runs from the source port through the bends to the target port and is
 * cut at the node borders; subclasses give its form ({@link #createPath(double[])}) and the copy
 * ({@link #createCopy(EdgeRealizer)}).
 */
public abstract class EdgeRealizer implements EdgeLayout {
  private final BendList bends = new BendList();
  private YPoint sourcePoint = new YPoint(0, 0);
  private YPoint targetPoint = new YPoint(0, 0);
  private Color lineColor = Color.black;
  private LineType lineType = LineType.LINE_1;
  private Arrow sourceArrow = Arrow.NONE;
  private Arrow targetArrow = Arrow.NONE;
  private boolean reversedPathRendering;
  private boolean selected;
  private Edge edge;
  private final List labels = new ArrayList();

  /** Creates a black, plain realizer with centred ports, no bends and no arrows. */
  public EdgeRealizer() {
  }

  /** Creates a realizer with the ports, bends, line, arrows and path direction of the given one. */
  public EdgeRealizer(EdgeRealizer r) {
    sourcePoint = r.sourcePoint;
    targetPoint = r.targetPoint;
    lineColor = r.lineColor;
    lineType = r.lineType;
    sourceArrow = r.sourceArrow;
    targetArrow = r.targetArrow;
    reversedPathRendering = r.reversedPathRendering;
    for (BendCursor bc = r.bends(); bc.ok(); bc.next()) {
      bends.add(new Bend(this, bc.bend().getX(), bc.bend().getY()));
    }
    for (int i = 0; i < r.labelCount(); i++) {
      addLabel(new EdgeLabel(r.getLabel(i)));
    }
  }

  /** Returns a new realizer of this realizer's class, configured like the given one. */
  public abstract EdgeRealizer createCopy(EdgeRealizer r);

  /** Returns a copy of this realizer. */
  public EdgeRealizer createCopy() {
    return createCopy(this);
  }

  /** Returns the edge this realizer is bound to, or null. */
  public Edge getEdge() {
    return edge;
  }

  void setEdge(Edge edge) {
    this.edge = edge;
  }

  /** Returns the number of labels. */
  public int labelCount() {
    return labels.size();
  }

  /** Returns the label at the index. */
  public EdgeLabel getLabel(int index) {
    return (EdgeLabel) labels.get(index);
  }

  /** Adds a label to this realizer. */
  public void addLabel(EdgeLabel label) {
    label.setRealizer(this);
    labels.add(label);
  }

  /** Returns a cursor over the bends. */
  public BendCursor bends() {
    return bends.bends();
  }

  /** Returns the number of bends. */
  public int bendCount() {
    return bends.size();
  }

  /** Returns the bend at the index. */
  public Bend getBend(int index) {
    return (Bend) bends.get(index);
  }

  /** Appends a bend at (x, y). */
  public Bend appendBend(double x, double y) {
    Bend b = new Bend(this, x, y);
    bends.add(b);
    return b;
  }

  /** Removes all bends. */
  public void clearBends() {
    bends.clear();
  }

  /** Returns the number of bends. */
  public int pointCount() {
    return bendCount();
  }

  /** Returns the location of the bend at the index. */
  public YPoint getPoint(int index) {
    Bend b = getBend(index);
    return new YPoint(b.getX(), b.getY());
  }

  /** Moves the bend at the index. */
  public void setPoint(int index, double x, double y) {
    getBend(index).setLocation(x, y);
  }

  /** Appends a bend. */
  public void addPoint(double x, double y) {
    appendBend(x, y);
  }

  /** Removes all bends. */
  public void clearPoints() {
    clearBends();
  }

  /** Returns the source port as offset from the source node's centre. */
  public YPoint getSourcePoint() {
    return sourcePoint;
  }

  /** Sets the source port as offset from the source node's centre. */
  public void setSourcePoint(YPoint p) {
    sourcePoint = p;
  }

  /** Returns the target port as offset from the target node's centre. */
  public YPoint getTargetPoint() {
    return targetPoint;
  }

  /** Sets the target port as offset from the target node's centre. */
  public void setTargetPoint(YPoint p) {
    targetPoint = p;
  }

  /** Returns the line colour. */
  public Color getLineColor() {
    return lineColor;
  }

  /** Sets the line colour. */
  public void setLineColor(Color c) {
    lineColor = c;
  }

  /** Returns the line type. */
  public LineType getLineType() {
    return lineType;
  }

  /** Sets the line type. */
  public void setLineType(LineType lineType) {
    this.lineType = lineType;
  }

  /** Returns the arrow at the source end. */
  public Arrow getSourceArrow() {
    return sourceArrow;
  }

  /** Sets the arrow at the source end. */
  public void setSourceArrow(Arrow a) {
    sourceArrow = a;
  }

  /** Returns the arrow at the target end. */
  public Arrow getTargetArrow() {
    return targetArrow;
  }

  /** Sets the arrow at the target end. */
  public void setTargetArrow(Arrow a) {
    targetArrow = a;
  }

  /** Sets whether the path is drawn from target to source (which matters for dash patterns). */
  public void setReversedPathRenderingEnabled(boolean enabled) {
    reversedPathRendering = enabled;
  }

  /** Returns whether the edge is selected. */
  public boolean isSelected() {
    return selected;
  }

  /** Sets the selection state; {@link Graph2D#setSelected(Edge, boolean)} also tells the listeners. */
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /** Returns the realizer of the source node, or null if the realizer is not bound to a Graph2D edge. */
  public NodeRealizer getSourceRealizer() {
    return endRealizer(edge == null ? null : edge.source());
  }

  /** Returns the realizer of the target node, or null if the realizer is not bound to a Graph2D edge. */
  public NodeRealizer getTargetRealizer() {
    return endRealizer(edge == null ? null : edge.target());
  }

  private NodeRealizer endRealizer(Node v) {
    return v != null && v.getGraph() instanceof Graph2D ? ((Graph2D) v.getGraph()).getRealizer(v) : null;
  }

  /** Returns the points x0, y0, x1, y1, ... from source port over the bends to target port, cut at the nodes. */
  private double[] calcPoints() {
    NodeRealizer s = getSourceRealizer();
    NodeRealizer t = getTargetRealizer();
    if (s == null || t == null) {
      return null;
    }
    int n = bendCount() + 2;
    double[] p = new double[2 * n];
    p[0] = s.getCenterX() + sourcePoint.x;
    p[1] = s.getCenterY() + sourcePoint.y;
    int i = 2;
    for (BendCursor bc = bends(); bc.ok(); bc.next()) {
      p[i++] = bc.bend().getX();
      p[i++] = bc.bend().getY();
    }
    p[i++] = t.getCenterX() + targetPoint.x;
    p[i] = t.getCenterY() + targetPoint.y;
    Point2D r = new Point2D.Double();
    if (s.findIntersection(p[0], p[1], p[2], p[3], r)) {
      p[0] = r.getX();
      p[1] = r.getY();
    }
    int m = p.length;
    if (t.findIntersection(p[m - 2], p[m - 1], p[m - 4], p[m - 3], r)) {
      p[m - 2] = r.getX();
      p[m - 1] = r.getY();
    }
    return p;
  }

  /** Returns the drawn path: cut at the nodes and shortened for the arrows; null if not bound. */
  public GeneralPath getPath() {
    double[] p = calcPoints();
    if (p == null) {
      return null;
    }
    int m = p.length;
    shorten(p, 0, 2, sourceArrow.getClipLength());
    shorten(p, m - 2, m - 4, targetArrow.getClipLength());
    if (reversedPathRendering) {
      for (int i = 0; i < m / 2; i += 2) {
        double x = p[i];
        double y = p[i + 1];
        p[i] = p[m - 2 - i];
        p[i + 1] = p[m - 1 - i];
        p[m - 2 - i] = x;
        p[m - 1 - i] = y;
      }
    }
    return createPath(p);
  }

  private static void shorten(double[] p, int end, int next, double len) {
    double dx = p[next] - p[end];
    double dy = p[next + 1] - p[end + 1];
    double l = Math.sqrt(dx * dx + dy * dy);
    if (len > 0 && l > 0) {
      double f = Math.min(1, len / l);
      p[end] += dx * f;
      p[end + 1] += dy * f;
    }
  }

  /** Returns the path through the points x0, y0, x1, y1, ... */
  protected abstract GeneralPath createPath(double[] points);

  /** Paints the path, the arrows, (not when printing) marks on the bends of a selected edge, and the labels. */
  public void paint(Graphics2D g) {
    double[] p = calcPoints();
    if (p == null) {
      return;
    }
    int m = p.length;
    g.setColor(lineColor);
    g.setStroke(lineType);
    g.draw(getPath());
    g.setStroke(LineType.LINE_1);
    sourceArrow.paint(g, p[0], p[1], p[0] - p[2], p[1] - p[3]);
    targetArrow.paint(g, p[m - 2], p[m - 1], p[m - 2] - p[m - 4], p[m - 1] - p[m - 3]);
    if (selected && !YRenderingHints.isPrinting(g)) {
      for (BendCursor bc = bends(); bc.ok(); bc.next()) {
        g.fill(new Rectangle2D.Double(bc.bend().getX() - 2, bc.bend().getY() - 2, 5, 5));
      }
    }
    for (int i = 0; i < labelCount(); i++) {
      getLabel(i).paint(g);
    }
  }

  /** Adds the bounds of the path with its arrows to r; a rectangle of negative width counts as empty. */
  public void calcUnionRect(Rectangle2D r) {
    GeneralPath path = getPath();
    if (path != null) {
      Rectangle2D b = path.getBounds2D();
      double grow = Math.max(lineType.getLineWidth() / 2, sourceArrow != Arrow.NONE || targetArrow != Arrow.NONE ? 8 : 0);
      NodeRealizer.union(r, new Rectangle2D.Double(b.getX() - grow, b.getY() - grow,
          b.getWidth() + 2 * grow, b.getHeight() + 2 * grow));
    }
  }
}
