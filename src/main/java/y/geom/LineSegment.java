package y.geom;

/**
 * A straight line segment between two end points.
 */
public class LineSegment {
  /** Tolerance for deciding that a point lies on a segment. */
  private static final double EPS = 1.0E-9;

  private final YPoint p1;
  private final YPoint p2;

  /** Creates the segment from p1 to p2. */
  public LineSegment(YPoint p1, YPoint p2) {
    this.p1 = p1;
    this.p2 = p2;
  }

  /** Returns the first end point. */
  public YPoint getFirstEndPoint() {
    return p1;
  }

  /** Returns the second end point. */
  public YPoint getSecondEndPoint() {
    return p2;
  }

  /** Returns the length. */
  public double length() {
    return YPoint.distance(p1, p2);
  }

  /** Returns the smallest axis-parallel rectangle holding the segment. */
  public YRectangle getBoundingBox() {
    double x = Math.min(p1.x, p2.x);
    double y = Math.min(p1.y, p2.y);
    return new YRectangle(x, y, Math.max(p1.x, p2.x) - x, Math.max(p1.y, p2.y) - y);
  }

  /** Returns whether p lies on this segment (up to rounding errors). */
  public boolean intersects(YPoint p) {
    return distance(p, p1, p2) <= EPS * Math.max(1, length());
  }

  /** Returns the distance from p to the segment from a to b. */
  static double distance(YPoint p, YPoint a, YPoint b) {
    double dx = b.x - a.x;
    double dy = b.y - a.y;
    double ll = dx * dx + dy * dy;
    double t = ll == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / ll));
    return YPoint.distance(p.x, p.y, a.x + t * dx, a.y + t * dy);
  }

  /** Returns whether this segment has a point in common with the closed rectangle r. */
  public boolean intersects(YRectangle r) {
    // clip the parameter range [t0, t1] of p1 + t * (p2 - p1) against the four sides
    double dx = p2.x - p1.x;
    double dy = p2.y - p1.y;
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {p1.x - r.x, r.x + r.width - p1.x, p1.y - r.y, r.y + r.height - p1.y};
    double t0 = 0;
    double t1 = 1;
    for (int i = 0; i < 4; i++) {
      if (p[i] == 0) {
        if (q[i] < 0) {
          return false;
        }
      } else {
        double t = q[i] / p[i];
        if (p[i] < 0) {
          t0 = Math.max(t0, t);
        } else {
          t1 = Math.min(t1, t);
        }
      }
    }
    return t0 <= t1;
  }

  /**
   * Returns the point where the two segments cross, or null if they have no common point or are parallel.
   */
  public static YPoint getIntersection(LineSegment s, LineSegment t) {
    double ax = s.p2.x - s.p1.x;
    double ay = s.p2.y - s.p1.y;
    double bx = t.p2.x - t.p1.x;
    double by = t.p2.y - t.p1.y;
    double d = ax * by - ay * bx;
    if (d == 0) {
      return null;
    }
    double cx = t.p1.x - s.p1.x;
    double cy = t.p1.y - s.p1.y;
    double u = (cx * by - cy * bx) / d;
    double v = (cx * ay - cy * ax) / d;
    if (u < -EPS || u > 1 + EPS || v < -EPS || v > 1 + EPS) {
      return null;
    }
    return new YPoint(s.p1.x + u * ax, s.p1.y + u * ay);
  }
}
