package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

/**
 * The decoration at an end of an edge. An arrow is drawn in a frame whose origin is the edge's end point and
 * whose x-axis points along the edge's last segment; the edge line stops {@link #getClipLength()} before that end.
 */
public class Arrow {
  private static final byte FILL = 0;
  private static final byte WHITE = 1;
  private static final byte OUTLINE = 2;
  private static final byte LINE = 3;

  /** No arrow. */
  public static final Arrow NONE = new Arrow(null, LINE, 0);
  /** Filled triangle. */
  public static final Arrow DELTA = new Arrow(poly(new double[] {0, 0, -12, -5, -12, 5}), FILL, 12);
  /** Filled, notched arrow head. */
  public static final Arrow STANDARD = new Arrow(poly(new double[] {0, 0, -12, -5, -9, 0, -12, 5}), FILL, 9);
  /** Filled diamond. */
  public static final Arrow DIAMOND = new Arrow(poly(new double[] {0, 0, -8, -4, -16, 0, -8, 4}), FILL, 16);
  /** Short filled triangle. */
  public static final Arrow SHORT = new Arrow(poly(new double[] {0, 0, -7, -4, -7, 4}), FILL, 7);
  /** White triangle with outline. */
  public static final Arrow WHITE_DELTA = new Arrow(DELTA.shape, WHITE, 12);
  /** White diamond with outline. */
  public static final Arrow WHITE_DIAMOND = new Arrow(DIAMOND.shape, WHITE, 16);
  /** Open arrow head of two strokes. */
  public static final Arrow PLAIN = new Arrow(open(new double[] {-12, -5, 0, 0, -12, 5}), LINE, 0);
  /** Filled arrow head with a concave back. */
  public static final Arrow CONCAVE = new Arrow(curved(-6), FILL, 8);
  /** Filled arrow head with a convex back. */
  public static final Arrow CONVEX = new Arrow(curved(-16), FILL, 12);
  /** Filled circle. */
  public static final Arrow CIRCLE = new Arrow(new Ellipse2D.Double(-10, -5, 10, 10), FILL, 10);
  /** Circle outline. */
  public static final Arrow TRANSPARENT_CIRCLE = new Arrow(CIRCLE.shape, OUTLINE, 10);
  /** Cross dash. */
  public static final Arrow DASH = new Arrow(open(new double[] {-4, -6, -4, 6}), LINE, 0);
  /** Skewed cross dash. */
  public static final Arrow SKEWED_DASH = new Arrow(open(new double[] {-7, -6, -1, 6}), LINE, 0);
  /** Bar across the end point. */
  public static final Arrow T_SHAPE = new Arrow(open(new double[] {0, -6, 0, 6}), LINE, 0);

  private final Shape shape;
  private final byte mode;
  private final double clipLength;

  private Arrow(Shape shape, byte mode, double clipLength) {
    this.shape = shape;
    this.mode = mode;
    this.clipLength = clipLength;
  }

  /** Returns the distance between the edge's end point and the point where its line stops. */
  public double getClipLength() {
    return clipLength;
  }

  /** Returns the custom arrow registered under the name: none can be registered here, so always null. */
  public static Arrow getCustomArrow(String name) {
    return null;
  }

  /** Paints the arrow with its tip at (x, y), pointing along (dx, dy), in the graphics' current colour. */
  public void paint(Graphics2D g, double x, double y, double dx, double dy) {
    if (shape == null) {
      return;
    }
    AffineTransform old = g.getTransform();
    g.translate(x, y);
    g.rotate(Math.atan2(dy, dx));
    if (mode == FILL) {
      g.fill(shape);
    } else if (mode == WHITE) {
      Color c = g.getColor();
      g.setColor(Color.white);
      g.fill(shape);
      g.setColor(c);
      g.draw(shape);
    } else {
      g.draw(shape);
    }
    g.setTransform(old);
  }

  private static GeneralPath open(double[] c) {
    GeneralPath p = new GeneralPath();
    p.moveTo((float) c[0], (float) c[1]);
    for (int i = 2; i < c.length; i += 2) {
      p.lineTo((float) c[i], (float) c[i + 1]);
    }
    return p;
  }

  private static GeneralPath poly(double[] c) {
    GeneralPath p = open(c);
    p.closePath();
    return p;
  }

  private static GeneralPath curved(double backX) {
    GeneralPath p = new GeneralPath();
    p.moveTo(0, 0);
    p.lineTo(-12, -5);
    p.quadTo((float) backX, 0, -12, 5);
    p.closePath();
    return p;
  }
}
