package y.geom;

import java.awt.Insets;

/**
 * Insets of a rectangle: the distances to its top, left, bottom and right sides.
 */
public class YInsets {
  /** The top inset. */
  public final double top;
  /** The left inset. */
  public final double left;
  /** The bottom inset. */
  public final double bottom;
  /** The right inset. */
  public final double right;

  /** Creates insets in the order top, left, bottom, right. */
  public YInsets(double top, double left, double bottom, double right) {
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }

  /** Creates insets equal to the given AWT insets. */
  public YInsets(Insets insets) {
    this(insets.top, insets.left, insets.bottom, insets.right);
  }

  /** Returns o as YInsets: o itself if it is one, a copy of AWT insets, null otherwise. */
  public static YInsets asYInsets(Object o) {
    if (o instanceof YInsets) {
      return (YInsets) o;
    }
    return o instanceof Insets ? new YInsets((Insets) o) : null;
  }
}
