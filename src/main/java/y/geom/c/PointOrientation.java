package y.geom.c;

import java.util.Collections;
import java.util.Comparator;

import y.geom.YPoint;

/**
 * The orientation criterion for {@link YPoint}s in screen coordinates (y pointing down): the positive side of the
 * line from a to b is its left side as seen on screen. The order is by decreasing x, then decreasing y, so a convex
 * hull starts at the leftmost point with the smallest y and runs counter-clockwise on screen (first towards larger y).
 */
public class PointOrientation implements OrientationCriterion {
  /** Returns the reverse of the natural order of points. */
  public Comparator pointOrder() {
    // Relies on the points being Comparable; their natural order is used reversed.
    return Collections.reverseOrder();
  }

  /** Returns whether p lies strictly to the left of a to b on screen. */
  public boolean isOnPositiveSide(Object a, Object b, Object p) {
    return orientation(a, b, p) < 0;
  }

  /** Returns whether a, b and p are collinear. */
  public boolean isCollinear(Object a, Object b, Object p) {
    return orientation(a, b, p) == 0;
  }

  /** Returns whether p lies strictly to the right of a to b on screen. */
  public boolean isOnNegativeSide(Object a, Object b, Object p) {
    return orientation(a, b, p) > 0;
  }

  /** Returns the cross product of b - a and p - a. */
  private static double orientation(Object a, Object b, Object p) {
    YPoint pa = (YPoint) a;
    YPoint pb = (YPoint) b;
    YPoint pp = (YPoint) p;
    // Positive means right of a to b on screen: a=(0,0), b=(1,0), p=(0,1) gives 1*1 - 0*0 = 1,
    // with p below the rightward line.
    return (pb.x - pa.x) * (pp.y - pa.y) - (pb.y - pa.y) * (pp.x - pa.x);
  }
}
