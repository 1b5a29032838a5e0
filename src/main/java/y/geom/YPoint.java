package y.geom;

/**
 * An immutable point in the plane. Points are equal when their coordinates are; they are ordered by x, then y.
 */
public class YPoint implements Comparable {
  /** The x coordinate. */
  public final double x;
  /** The y coordinate. */
  public final double y;

  /** Creates the point (x, y). */
  public YPoint(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /** Returns the x coordinate. */
  public double getX() {
    return x;
  }

  /** Returns the y coordinate. */
  public double getY() {
    return y;
  }

  /** Returns the distance from this point to p. */
  public double distanceTo(YPoint p) {
    return distance(x, y, p.x, p.y);
  }

  /** Returns the distance between (x1, y1) and (x2, y2). */
  public static double distance(double x1, double y1, double x2, double y2) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    return Math.sqrt(dx * dx + dy * dy);
  }

  /** Returns the distance between two points. */
  public static double distance(YPoint p, YPoint q) {
    return distance(p.x, p.y, q.x, q.y);
  }

  /** Returns the coordinate-wise sum p + q. */
  public static YPoint add(YPoint p, YPoint q) {
    return new YPoint(p.x + q.x, p.y + q.y);
  }

  /** Returns the point halfway between p and q. */
  public static YPoint midPoint(YPoint p, YPoint q) {
    return new YPoint((p.x + q.x) * 0.5, (p.y + q.y) * 0.5);
  }

  /** Orders points by x, then by y. */
  public int compareTo(Object o) {
    YPoint p = (YPoint) o;
    if (x != p.x) {
      return x < p.x ? -1 : 1;
    }
    return y < p.y ? -1 : (y > p.y ? 1 : 0);
  }

  /** Returns whether o is a point with the same coordinates. */
  public boolean equals(Object o) {
    if (!(o instanceof YPoint)) {
      return false;
    }
    YPoint p = (YPoint) o;
    return x == p.x && y == p.y;
  }

  /** Returns a hash code consistent with {@link #equals(Object)}. */
  public int hashCode() {
    long bits = Double.doubleToLongBits(x + 0.0) * 31 + Double.doubleToLongBits(y + 0.0);
    return (int) (bits ^ (bits >>> 32));
  }

  /** Returns "(x, y)". */
  public String toString() {
    return "(" + x + ", " + y + ")";
  }
}
