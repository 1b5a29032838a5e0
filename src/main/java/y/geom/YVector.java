package y.geom;

/**
 * A vector in the plane. {@link #norm()} and {@link #scale(double)} change the vector in place.
 */
public class YVector {
  private double dx;
  private double dy;

  /** Creates the vector (dx, dy). */
  public YVector(double dx, double dy) {
    this.dx = dx;
    this.dy = dy;
  }

  /** Creates the vector a - b, which points from b to a. */
  public YVector(YPoint a, YPoint b) {
    this(a.x - b.x, a.y - b.y);
  }

  /** Returns the x component. */
  public double getX() {
    return dx;
  }

  /** Returns the y component. */
  public double getY() {
    return dy;
  }

  /** Returns the length. */
  public double length() {
    return Math.sqrt(dx * dx + dy * dy);
  }

  /** Scales this vector to length 1; a zero vector stays zero. */
  public void norm() {
    double l = length();
    if (l > 0) {
      dx /= l;
      dy /= l;
    }
  }

  /** Multiplies this vector by f. */
  public void scale(double f) {
    dx *= f;
    dy *= f;
  }

  /** Returns the unit vector in the direction of v, or (0, 0) if v is zero. */
  public static YVector getNormal(YVector v) {
    YVector n = new YVector(v.dx, v.dy);
    n.norm();
    return n;
  }

  /** Returns the unit vector (-y, x) perpendicular to v, or (0, 0) if v is zero. */
  public static YVector orthoNormal(YVector v) {
    YVector n = new YVector(-v.dy, v.dx);
    n.norm();
    return n;
  }

  /** Returns the point p moved by v. */
  public static YPoint add(YPoint p, YVector v) {
    return new YPoint(p.x + v.dx, p.y + v.dy);
  }

  /** Returns the scalar product of a and b. */
  public static double scalarProduct(YVector a, YVector b) {
    return a.dx * b.dx + a.dy * b.dy;
  }

  /** Returns the angle in [0, 2pi) by which a turns to b, counted from the x axis towards the y axis. */
  public static double angle(YVector a, YVector b) {
    double phi = Math.atan2(a.dx * b.dy - a.dy * b.dx, scalarProduct(a, b));
    return phi < 0 ? phi + 2 * Math.PI : phi;
  }
}
