package y.layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.NodeLayout;

/**
 * A view of a {@link GenericTreeLayouter.SubtreeShape} in the model orientation of a node placer, in which the
 * children lie below the root. Moves are kept pending until {@link #normalize()} applies them to the subtree.
 * The bounds ({@link #getShapeBounds()}, {@link #getX()} and the like) leave out the pending moves, so that an offset
 * a placer sets on a new root view from them counts from where the subtree lies; placing against border lines
 * includes them.
 * The first view of a lone root moves the root so that the middle of its model bottom side lies at the origin.
 */
public class NodeShape {
  /** Half the thickness given to edge segments and border lines. */
  static final double PAD = 0.5;

  private final AbstractRotatableNodePlacer.Matrix matrix;
  private final GenericTreeLayouter.SubtreeShape shape;
  private final List children = new ArrayList();
  private double dx;
  private double dy;
  private double offset;
  private double offsetY;

  /** Creates a view of the shape for the matrix that maps model to real directions. */
  public NodeShape(AbstractRotatableNodePlacer.Matrix matrix, GenericTreeLayouter.SubtreeShape shape) {
    this.matrix = matrix;
    this.shape = shape;
    if (!shape.anchored) {
      shape.anchored = true;
      double[] b = getRootBox();
      YPoint d = transform(matrix, -(b[0] + b[2]) / 2, -b[3]);
      shape.move(d.x, d.y);
    }
  }

  /** Returns the viewed subtree shape. */
  public GenericTreeLayouter.SubtreeShape getSubtreeShape() {
    return shape;
  }

  /** Returns the matrix that maps model to real directions. */
  public AbstractRotatableNodePlacer.Matrix getMatrix() {
    return matrix;
  }

  /** Returns the model bounds of the whole shape, without pending moves. */
  public Rectangle2D getShapeBounds() {
    double[] b = bounds();
    return new Rectangle2D.Double(b[0], b[1], b[2] - b[0], b[3] - b[1]);
  }

  /** Returns the model left of the shape. */
  public double getX() {
    return bounds()[0];
  }

  /** Returns the model top of the shape. */
  public double getY() {
    return bounds()[1];
  }

  /** Returns the model right of the shape. */
  public double getMaxX() {
    return bounds()[2];
  }

  /** Returns the model bottom of the shape. */
  public double getMaxY() {
    return bounds()[3];
  }

  /** Returns the model height of the shape. */
  public double getHeight() {
    double[] b = bounds();
    return b[3] - b[1];
  }

  /** Returns the model width of the root node. */
  public double getExtent() {
    double[] b = getRootBox();
    return b[2] - b[0];
  }

  /** Returns the model left of the root node. */
  public double getLeft() {
    return getRootBox()[0];
  }

  /** Returns the model right of the root node. */
  public double getRight() {
    return getRootBox()[2];
  }

  /** Returns the model y of the root node centre. */
  public double getCenter() {
    double[] b = getRootBox();
    return (b[1] + b[3]) / 2;
  }

  /** Returns the model x translation since this view was created. */
  public double getOffset() {
    return offset;
  }

  /** Sets the model x translation since this view was created. */
  public void setOffset(double offset) {
    setX(offset);
  }

  /** Moves the shape by dx along the model x axis. */
  public void shiftX(double dx) {
    this.dx += dx;
    offset += dx;
  }

  /** Sets the model x translation since this view was created. */
  public void setX(double x) {
    shiftX(x - offset);
  }

  /** Sets the model y translation since this view was created. */
  public void setY(double y) {
    dy += y - offsetY;
    offsetY = y;
  }

  /** Moves the shape vertically so that its top lies <code>spacing</code> below the border. */
  public void placeBelow(BorderLine border, double spacing) {
    setY(offsetY + getBorderPosition(0, border) + spacing);
  }

  /** Moves the shape horizontally so that its left side lies <code>spacing</code> right of the border. */
  public void placeRight(BorderLine border, double spacing) {
    shiftX(getBorderPosition(3, border) + spacing);
  }

  /** Moves the shape horizontally so that its right side lies <code>spacing</code> left of the border. */
  public void placeLeft(BorderLine border, double spacing) {
    shiftX(getBorderPosition(1, border) - spacing);
  }

  /** Raises the border (a right side over y) to the right side of this shape. */
  public void updateBorder(BorderLine border) {
    border.mergeWithMax(profile(1));
  }

  /** Raises the border (a bottom side over x) to the bottom side of this shape. */
  public void extendBorder(BorderLine border) {
    border.mergeWithMax(profile(2));
  }

  /**
   * Returns the move along the axis of the side (0 north, 1 east, 2 south, 3 west) that makes that side of the
   * shape touch the border.
   */
  public double getBorderPosition(int side, BorderLine border) {
    if (side == 1 || side == 2) {
      return profile(side).getMinimalDistance(border);
    }
    return -border.getMinimalDistance(profile(side));
  }

  /** Adds the pieces of the border (model y over model x) to the shape as horizontal barriers. */
  public void setBorder(BorderLine border) {
    double[][] s = border.getSegments();
    for (int i = 0; i < s.length; i++) {
      addBox(new double[]{s[i][0], s[i][2] - PAD, s[i][1], s[i][2] + PAD});
    }
  }

  /** Applies the pending moves of this view to the subtree shape. */
  public void normalize() {
    if (dx != 0 || dy != 0) {
      YPoint d = transform(matrix, dx, dy);
      shape.move(d.x, d.y);
      dx = 0;
      dy = 0;
    }
  }

  /** Applies the pending moves of this view and of its added children. */
  public void update() {
    normalize();
    for (int i = 0; i < children.size(); i++) {
      ((NodeShape) children.get(i)).normalize();
    }
  }

  /** Adds a child subtree; a subtree that was already added is ignored. */
  public void addChild(NodeShape child) {
    if (child.shape == shape) {
      return;
    }
    for (int i = 0; i < children.size(); i++) {
      if (((NodeShape) children.get(i)).shape == child.shape) {
        return;
      }
    }
    children.add(child);
  }

  /** Adds each child subtree of the list. */
  public void addChildren(List children) {
    for (int i = 0; i < children.size(); i++) {
      addChild((NodeShape) children.get(i));
    }
  }

  /** Applies all pending moves and merges the added children into this subtree shape. */
  public void computePositions() {
    update();
    for (int i = 0; i < children.size(); i++) {
      shape.merge(((NodeShape) children.get(i)).shape);
    }
    children.clear();
  }

  /** The model box {minX, minY, maxX, maxY} of the root node. */
  double[] getRootBox() {
    NodeLayout l = shape.graph.getLayout(shape.getNode());
    double[] b = box(matrix.getInverse(), l.getX(), l.getY(), l.getX() + l.getWidth(), l.getY() + l.getHeight());
    return translate(b);
  }

  /** Adds a model box to the subtree shape. */
  void addBox(double[] b) {
    shape.rects.add(box(matrix, b[0] - dx, b[1] - dy, b[2] - dx, b[3] - dy));
  }

  /** Appends a model point to the end of the root's incoming edge. */
  void addConnectorPoint(double x, double y) {
    YPoint p = transform(matrix, x - dx, y - dy);
    shape.connector.add(new double[]{p.x, p.y});
  }

  /** The side profile: 0 top and 2 bottom over x, 3 left and 1 right over y. */
  private BorderLine profile(int side) {
    List boxes = modelBoxes(true);
    BorderLine line = null;
    for (int i = 0; i < boxes.size(); i++) {
      double[] b = (double[]) boxes.get(i);
      BorderLine piece = side == 0 ? new BorderLine(b[0], b[2], b[1]) : side == 2 ? new BorderLine(b[0], b[2], b[3])
          : side == 1 ? new BorderLine(b[1], b[3], b[2]) : new BorderLine(b[1], b[3], b[0]);
      if (line == null) {
        line = piece;
      } else if (side == 0 || side == 3) {
        line.mergeWithMin(piece);
      } else {
        line.mergeWithMax(piece);
      }
    }
    return line;
  }

  private double[] bounds() {
    List boxes = modelBoxes(false);
    double[] r = (double[]) ((double[]) boxes.get(0)).clone();
    for (int i = 1; i < boxes.size(); i++) {
      double[] b = (double[]) boxes.get(i);
      r[0] = Math.min(r[0], b[0]);
      r[1] = Math.min(r[1], b[1]);
      r[2] = Math.max(r[2], b[2]);
      r[3] = Math.max(r[3], b[3]);
    }
    return r;
  }

  /** The model boxes of the subtree shape, with or without the pending moves of this view. */
  private List modelBoxes(boolean pending) {
    List real = shape.getBoxes();
    List result = new ArrayList(real.size());
    for (int i = 0; i < real.size(); i++) {
      double[] b = (double[]) real.get(i);
      double[] m = box(matrix.getInverse(), b[0], b[1], b[2], b[3]);
      result.add(pending ? translate(m) : m);
    }
    return result;
  }

  private double[] translate(double[] b) {
    b[0] += dx;
    b[1] += dy;
    b[2] += dx;
    b[3] += dy;
    return b;
  }

  /** Maps the point by the matrix (a row vector times the matrix). */
  static YPoint transform(AbstractRotatableNodePlacer.Matrix m, double x, double y) {
    AbstractRotatableNodePlacer.Vector v = AbstractRotatableNodePlacer.Vector.ofCoords(x, y).transform(m);
    return new YPoint(v.component(0), v.component(1));
  }

  /** Maps the box with corners (x1, y1) and (x2, y2) by the matrix and returns {minX, minY, maxX, maxY}. */
  static double[] box(AbstractRotatableNodePlacer.Matrix m, double x1, double y1, double x2, double y2) {
    YPoint p = transform(m, x1, y1);
    YPoint q = transform(m, x2, y2);
    return new double[]{Math.min(p.x, q.x), Math.min(p.y, q.y), Math.max(p.x, q.x), Math.max(p.y, q.y)};
  }
}
