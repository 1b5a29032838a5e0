package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import y.base.Node;
import y.geom.YRectangle;
import y.layout.NodeLayout;

/**
 * The visual representation of a node: its box, colours, border line type, labels and selection state.
 * Subclasses paint the node itself ({@link #paintNode(Graphics2D)}) and give the copy
 * ({@link #createCopy(NodeRealizer)}). The box methods all go through {@link #getX()}, {@link #getY()},
 * {@link #getWidth()}, {@link #getHeight()}, {@link #setLocation(double, double)} and
 * {@link #setSize(double, double)}.
 */
public abstract class NodeRealizer implements NodeLayout {
  private double x;
  private double y;
  private double width = 30;
  private double height = 30;
  private Color fillColor = new Color(255, 204, 0);
  private Color fillColor2;
  private Color lineColor = Color.black;
  private LineType lineType = LineType.LINE_1;
  private boolean selected;
  private final List labels = new ArrayList();
  private final List ports = new ArrayList();
  private Node node;

  /** Creates a 30 by 30 realizer at (0, 0), filled yellow with a black border. */
  public NodeRealizer() {
  }

  /** Creates a realizer with the box, colours, line type and (copied) labels of the given one. */
  public NodeRealizer(NodeRealizer r) {
    x = r.getX();
    y = r.getY();
    width = r.getWidth();
    height = r.getHeight();
    fillColor = r.fillColor;
    fillColor2 = r.fillColor2;
    lineColor = r.lineColor;
    lineType = r.lineType;
    for (int i = 0; i < r.labelCount(); i++) {
      NodeLabel l = new NodeLabel(r.getLabel(i));
      l.setRealizer(this);
      labels.add(l);
    }
  }

  /** Returns a new realizer of this realizer's class, configured like the given one. */
  public abstract NodeRealizer createCopy(NodeRealizer r);

  /** Returns a copy of this realizer. */
  public NodeRealizer createCopy() {
    return createCopy(this);
  }

  /** Returns the node this realizer is bound to, or null. */
  public Node getNode() {
    return node;
  }

  void setNode(Node node) {
    this.node = node;
  }

  /** Returns the x-coordinate of the upper-left corner. */
  public double getX() {
    return x;
  }

  /** Returns the y-coordinate of the upper-left corner. */
  public double getY() {
    return y;
  }

  /** Returns the width. */
  public double getWidth() {
    return width;
  }

  /** Returns the height. */
  public double getHeight() {
    return height;
  }

  /** Moves the upper-left corner to (x, y). */
  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /** Resizes the box, keeping its upper-left corner. */
  public void setSize(double width, double height) {
    this.width = width;
    this.height = height;
  }

  /** Sets the width, keeping the upper-left corner. */
  public void setWidth(double width) {
    setSize(width, getHeight());
  }

  /** Sets the height, keeping the upper-left corner. */
  public void setHeight(double height) {
    setSize(getWidth(), height);
  }

  /** Sets location and size. */
  public void setFrame(double x, double y, double width, double height) {
    setSize(width, height);
    setLocation(x, y);
  }

  /** Returns the x-coordinate of the centre. */
  public double getCenterX() {
    return getX() + getWidth() / 2;
  }

  /** Returns the y-coordinate of the centre. */
  public double getCenterY() {
    return getY() + getHeight() / 2;
  }

  /** Moves the box so that its centre is (x, y). */
  public void setCenter(double x, double y) {
    setLocation(x - getWidth() / 2, y - getHeight() / 2);
  }

  /** Moves the box by (dx, dy). */
  public void moveBy(double dx, double dy) {
    setLocation(getX() + dx, getY() + dy);
  }

  /** Returns the box. */
  public Rectangle2D getBoundingBox() {
    return new Rectangle2D.Double(getX(), getY(), getWidth(), getHeight());
  }

  /** Adds the box and the label boxes to r; a rectangle of negative width counts as empty. */
  public void calcUnionRect(Rectangle2D r) {
    union(r, getBoundingBox());
    for (int i = 0; i < labelCount(); i++) {
      YRectangle b = getLabel(i).getBox();
      union(r, new Rectangle2D.Double(b.x, b.y, b.width, b.height));
    }
  }

  static void union(Rectangle2D r, Rectangle2D add) {
    if (r.getWidth() < 0 || r.getHeight() < 0) {
      r.setRect(add);
    } else {
      Rectangle2D.union(r, add, r);
    }
  }

  /** Returns the fill colour (null: not filled). */
  public Color getFillColor() {
    return fillColor;
  }

  /** Sets the fill colour (null: not filled). */
  public void setFillColor(Color c) {
    fillColor = c;
  }

  /** Returns the second fill colour of a gradient, or null. */
  public Color getFillColor2() {
    return fillColor2;
  }

  /** Sets the second fill colour: the fill runs from the fill colour at the upper-left to it at the lower-right. */
  public void setFillColor2(Color c) {
    fillColor2 = c;
  }

  /** Returns the border colour (null: no border). */
  public Color getLineColor() {
    return lineColor;
  }

  /** Sets the border colour (null: no border). */
  public void setLineColor(Color c) {
    lineColor = c;
  }

  /** Returns the border line type. */
  public LineType getLineType() {
    return lineType;
  }

  /** Sets the border line type. */
  public void setLineType(LineType lineType) {
    this.lineType = lineType;
  }

  /** Returns whether the node is selected. */
  public boolean isSelected() {
    return selected;
  }

  /** Sets the selection state; {@link Graph2D#setSelected(Node, boolean)} also tells the listeners. */
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /** Returns the number of labels. */
  public int labelCount() {
    return labels.size();
  }

  /** Returns the label at the index. */
  public NodeLabel getLabel(int index) {
    return (NodeLabel) labels.get(index);
  }

  /** Creates a label fit for this realizer; it is not added. */
  public NodeLabel createNodeLabel() {
    return new NodeLabel();
  }

  /** Adds a label to this realizer. */
  public void addLabel(NodeLabel label) {
    label.setRealizer(this);
    labels.add(label);
  }

  /** Adds a port to this realizer. */
  public void addPort(NodePort port) {
    port.setRealizer(this);
    ports.add(port);
  }

  /** Returns the number of ports. */
  public int portCount() {
    return ports.size();
  }

  /** Returns the port at the index. */
  public NodePort getPort(int index) {
    return (NodePort) ports.get(index);
  }

  /** Returns the provider of the mouse editors of this node for a {@link MouseInputMode}; here none (null). */
  public MouseInputEditorProvider getMouseInputEditorProvider() {
    return null;
  }

  /** Returns whether the point lies in the node; this implementation tests the box. */
  public boolean contains(double x, double y) {
    return getBoundingBox().contains(x, y);
  }

  /**
   * Finds where the segment from the inner point (ix, iy) to the outer point (ox, oy) leaves the node, by
   * bisection with {@link #contains(double, double)}. Returns false if the first point is not inside or the
   * second is not outside.
   */
  public boolean findIntersection(double ix, double iy, double ox, double oy, Point2D result) {
    if (!contains(ix, iy) || contains(ox, oy)) {
      return false;
    }
    for (int i = 0; i < 40; i++) {
      double mx = (ix + ox) / 2;
      double my = (iy + oy) / 2;
      if (contains(mx, my)) {
        ix = mx;
        iy = my;
      } else {
        ox = mx;
        oy = my;
      }
    }
    result.setLocation(ox, oy);
    return true;
  }

  /** Paints the node, its selection marks (not when printing) and its labels. */
  public void paint(Graphics2D g) {
    paintNode(g);
    if (isSelected() && !YRenderingHints.isPrinting(g)) {
      g.setColor(Color.darkGray);
      double[] xs = {getX(), getX() + getWidth()};
      double[] ys = {getY(), getY() + getHeight()};
      for (int i = 0; i < 4; i++) {
        g.fill(new Rectangle2D.Double(xs[i % 2] - 2, ys[i / 2] - 2, 5, 5));
      }
    }
    paintText(g);
  }

  /** Paints the node without labels. */
  protected abstract void paintNode(Graphics2D g);

  /** Paints the labels. */
  protected void paintText(Graphics2D g) {
    for (int i = 0; i < labelCount(); i++) {
      getLabel(i).paint(g);
    }
  }
}
