package y.view;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * A node realizer that paints one of a set of shapes filling its box, with an optional drop shadow.
 */
public class ShapeNodeRealizer extends NodeRealizer {
  /** Shape: rectangle. */
  public static final byte RECT = 0;
  /** Shape: rectangle with rounded corners. */
  public static final byte ROUND_RECT = 1;
  /** Shape: ellipse. */
  public static final byte ELLIPSE = 2;
  /** Shape: triangle pointing up. */
  public static final byte TRIANGLE = 3;
  /** Shape: parallelogram. */
  public static final byte PARALLELOGRAM = 4;
  /** Shape: hexagon. */
  public static final byte HEXAGON = 5;
  /** Shape: diamond. */
  public static final byte DIAMOND = 6;
  /** Shape: octagon. */
  public static final byte OCTAGON = 7;
  /** Shape: raised rectangle. */
  public static final byte RECT_3D = 8;
  /** Shape: trapezoid, wide side up. */
  public static final byte TRAPEZOID = 9;
  /** Shape: trapezoid, wide side down. */
  public static final byte TRAPEZOID_2 = 10;

  private byte shapeType = RECT;
  private Color dropShadowColor;
  private byte dropShadowOffsetX = 4;
  private byte dropShadowOffsetY = 4;

  /** Creates a rectangle realizer. */
  public ShapeNodeRealizer() {
  }

  /** Creates a realizer configured like the given one (shape and shadow too, if it is a shape realizer). */
  public ShapeNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof ShapeNodeRealizer) {
      ShapeNodeRealizer s = (ShapeNodeRealizer) r;
      shapeType = s.shapeType;
      dropShadowColor = s.dropShadowColor;
      dropShadowOffsetX = s.dropShadowOffsetX;
      dropShadowOffsetY = s.dropShadowOffsetY;
    }
  }

  /** Returns a shape realizer configured like the given one. */
  public NodeRealizer createCopy(NodeRealizer r) {
    return new ShapeNodeRealizer(r);
  }

  /** Returns the shape type, one of the shape constants. */
  public byte getShapeType() {
    return shapeType;
  }

  /** Sets the shape type, one of the shape constants. */
  public void setShapeType(byte type) {
    shapeType = type;
  }

  /** Returns the drop shadow colour, or null for no shadow. */
  public Color getDropShadowColor() {
    return dropShadowColor;
  }

  /** Sets the drop shadow colour; null paints no shadow. */
  public void setDropShadowColor(Color c) {
    dropShadowColor = c;
  }

  /** Returns the horizontal shadow offset. */
  public byte getDropShadowOffsetX() {
    return dropShadowOffsetX;
  }

  /** Sets the horizontal shadow offset. */
  public void setDropShadowOffsetX(byte offset) {
    dropShadowOffsetX = offset;
  }

  /** Returns the vertical shadow offset. */
  public byte getDropShadowOffsetY() {
    return dropShadowOffsetY;
  }

  /** Sets the vertical shadow offset. */
  public void setDropShadowOffsetY(byte offset) {
    dropShadowOffsetY = offset;
  }

  /** Returns the shape in world coordinates. */
  public Shape getShape() {
    double x = getX();
    double y = getY();
    double w = getWidth();
    double h = getHeight();
    double d = w / 4;
    switch (shapeType) {
      case ROUND_RECT:
        return new RoundRectangle2D.Double(x, y, w, h, 10, 10);
      case ELLIPSE:
        return new Ellipse2D.Double(x, y, w, h);
      case TRIANGLE:
        return poly(new double[] {x + w / 2, y, x + w, y + h, x, y + h});
      case PARALLELOGRAM:
        return poly(new double[] {x + d, y, x + w, y, x + w - d, y + h, x, y + h});
      case HEXAGON:
        return poly(new double[] {x + d, y, x + w - d, y, x + w, y + h / 2, x + w - d, y + h, x + d, y + h, x, y + h / 2});
      case DIAMOND:
        return poly(new double[] {x + w / 2, y, x + w, y + h / 2, x + w / 2, y + h, x, y + h / 2});
      case OCTAGON:
        double dx = w * 0.29;
        double dy = h * 0.29;
        return poly(new double[] {x + dx, y, x + w - dx, y, x + w, y + dy, x + w, y + h - dy,
            x + w - dx, y + h, x + dx, y + h, x, y + h - dy, x, y + dy});
      case TRAPEZOID:
        return poly(new double[] {x, y, x + w, y, x + w - d, y + h, x + d, y + h});
      case TRAPEZOID_2:
        return poly(new double[] {x + d, y, x + w - d, y, x + w, y + h, x, y + h});
      default:
        return new Rectangle2D.Double(x, y, w, h);
    }
  }

  private static Shape poly(double[] c) {
    GeneralPath p = new GeneralPath();
    p.moveTo((float) c[0], (float) c[1]);
    for (int i = 2; i < c.length; i += 2) {
      p.lineTo((float) c[i], (float) c[i + 1]);
    }
    p.closePath();
    return p;
  }

  /** Returns whether the point lies in the shape. */
  public boolean contains(double x, double y) {
    return getShape().contains(x, y);
  }

  /** Paints shadow, fill (a gradient if there is a second fill colour) and border. */
  protected void paintNode(Graphics2D g) {
    Shape s = getShape();
    if (dropShadowColor != null) {
      g.setColor(dropShadowColor);
      g.fill(AffineTransform.getTranslateInstance(dropShadowOffsetX, dropShadowOffsetY).createTransformedShape(s));
    }
    Color fill = getFillColor();
    if (fill != null) {
      Color fill2 = getFillColor2();
      g.setPaint(fill2 == null ? (Paint) fill : new GradientPaint((float) getX(), (float) getY(), fill,
          (float) (getX() + getWidth()), (float) (getY() + getHeight()), fill2));
      g.fill(s);
    }
    if (getLineColor() != null) {
      g.setStroke(getLineType());
      g.setColor(getLineColor());
      g.draw(s);
      if (shapeType == RECT_3D && fill != null) {
        double x = getX();
        double y = getY();
        double r = x + getWidth();
        double b = y + getHeight();
        g.setColor(fill.brighter());
        g.draw(new Line2D.Double(x + 1, b - 1, x + 1, y + 1));
        g.draw(new Line2D.Double(x + 1, y + 1, r - 1, y + 1));
        g.setColor(fill.darker());
        g.draw(new Line2D.Double(r - 1, y + 1, r - 1, b - 1));
        g.draw(new Line2D.Double(r - 1, b - 1, x + 1, b - 1));
      }
    }
  }
}
