package y.geom.hull;

import java.util.Collection;

import y.base.YList;
import y.geom.c.PointOrientation;

/**
 * The convex hull of {@link y.geom.YPoint}s, computed by {@link ConvexHull} with {@link PointOrientation}.
 */
public class PointHull {
  private PointHull() {
  }

  /**
   * Returns the corners of the convex hull of the points, without duplicates or collinear points: starting at the
   * leftmost point with the smallest y, counter-clockwise on screen (y pointing down).
   */
  public static YList computeHull(Collection points) {
    return ConvexHull.computeHull(new PointOrientation(), points);
  }
}
