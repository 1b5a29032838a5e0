package y.geom;

import y.base.YList;
import y.geom.hull.PointHull;

/**
 * Geometric helper functions.
 */
public class Geom {
  private Geom() {
  }

  /** Returns whether the three points lie on one line (up to rounding errors). */
  public static boolean collinear(YPoint a, YPoint b, YPoint c) {
    double cross = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    return Math.abs(cross) <= 1.0E-9 * a.distanceTo(b) * a.distanceTo(c);
  }

  /**
   * Returns the corners of the convex hull of a list of {@link YPoint}s: starting at the leftmost point with the
   * smallest y, first towards larger y, i.e. counter-clockwise on screen (y pointing down).
   */
  public static YList calcConvexHull(YList points) {
    return PointHull.computeHull(points);
  }
}
