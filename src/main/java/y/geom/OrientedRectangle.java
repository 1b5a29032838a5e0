package y.geom;

/**
 * A rectangle that may be rotated. It is given by its anchor, the lower-left corner, its width and height and the
 * unit "up" vector (upX, upY) that runs from the anchor along the height. The width runs from the anchor along
 * (-upY, upX). The default up vector (0, -1) gives an axis-parallel rectangle whose anchor has the smallest x and the
 * largest y.
 */
public class OrientedRectangle {
  private double anchorX;
  private double anchorY;
  private final double width;
  private final double height;
  private double upX;
  private double upY;

  /** Creates a copy of r. */
  public OrientedRectangle(OrientedRectangle r) {
    this(r.anchorX, r.anchorY, r.width, r.height, r.upX, r.upY);
  }

  /** Creates an axis-parallel oriented rectangle covering r. */
  public OrientedRectangle(YRectangle r) {
    this(r.x, r.y + r.height, r.width, r.height);
  }

  /** Creates an axis-parallel rectangle with anchor (ax, ay), the lower-left corner. */
  public OrientedRectangle(double ax, double ay, double w, double h) {
    this(ax, ay, w, h, 0, -1);
  }

  /** Creates a rectangle with anchor (ax, ay), the given size and up vector (which is normalized). */
  public OrientedRectangle(double ax, double ay, double w, double h, double upX, double upY) {
    this.anchorX = ax;
    this.anchorY = ay;
    this.width = w;
    this.height = h;
    setUpVector(upX, upY);
  }

  /** Creates a rectangle with the given anchor, size and up vector (which is normalized). */
  public OrientedRectangle(YPoint anchor, YDimension size, YVector up) {
    this(anchor.x, anchor.y, size.width, size.height, up.getX(), up.getY());
  }

  /** Returns the x coordinate of the anchor. */
  public double getAnchorX() {
    return anchorX;
  }

  /** Returns the y coordinate of the anchor. */
  public double getAnchorY() {
    return anchorY;
  }

  /** Returns the anchor, the lower-left corner. */
  public YPoint getAnchor() {
    return new YPoint(anchorX, anchorY);
  }

  /** Returns the width. */
  public double getWidth() {
    return width;
  }

  /** Returns the height. */
  public double getHeight() {
    return height;
  }

  /** Returns the size. */
  public YDimension getSize() {
    return new YDimension(width, height);
  }

  /** Returns the x component of the up vector. */
  public double getUpX() {
    return upX;
  }

  /** Returns the y component of the up vector. */
  public double getUpY() {
    return upY;
  }

  /** Sets the up vector (normalized); the anchor stays where it is. */
  public void setUpVector(double upX, double upY) {
    double l = Math.sqrt(upX * upX + upY * upY);
    this.upX = upX / l;
    this.upY = upY / l;
  }

  /** Returns the center. */
  public YPoint getCenter() {
    return new YPoint(anchorX + (upX * height - upY * width) * 0.5, anchorY + (upY * height + upX * width) * 0.5);
  }

  /** Moves the rectangle so that its center is (x, y). */
  public void setCenter(double x, double y) {
    YPoint c = getCenter();
    anchorX += x - c.x;
    anchorY += y - c.y;
  }

  /** Moves the rectangle so that its center is c. */
  public void setCenter(YPoint c) {
    setCenter(c.x, c.y);
  }

  /** Returns a copy of this rectangle moved by (dx, dy). */
  public OrientedRectangle getMovedInstance(double dx, double dy) {
    return new OrientedRectangle(anchorX + dx, anchorY + dy, width, height, upX, upY);
  }

  /** Returns the smallest axis-parallel rectangle holding this one. */
  public YRectangle getBoundingBox() {
    YPoint[] p = calcPoints(this);
    double minX = p[0].x;
    double minY = p[0].y;
    double maxX = minX;
    double maxY = minY;
    for (int i = 1; i < 4; i++) {
      minX = Math.min(minX, p[i].x);
      minY = Math.min(minY, p[i].y);
      maxX = Math.max(maxX, p[i].x);
      maxY = Math.max(maxY, p[i].y);
    }
    return new YRectangle(minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * Returns the four corners in cyclic order: the anchor, the upper-left, the upper-right and the lower-right
   * corner.
   */
  public static YPoint[] calcPoints(OrientedRectangle r) {
    double hx = r.upX * r.height;
    double hy = r.upY * r.height;
    double wx = -r.upY * r.width;
    double wy = r.upX * r.width;
    return new YPoint[]{
        new YPoint(r.anchorX, r.anchorY),
        new YPoint(r.anchorX + hx, r.anchorY + hy),
        new YPoint(r.anchorX + hx + wx, r.anchorY + hy + wy),
        new YPoint(r.anchorX + wx, r.anchorY + wy)};
  }

  /** Returns whether p lies in r enlarged by eps on every side. */
  public static boolean contains(OrientedRectangle r, YPoint p, double eps) {
    double vx = p.x - r.anchorX;
    double vy = p.y - r.anchorY;
    double along = -vx * r.upY + vy * r.upX;
    double up = vx * r.upX + vy * r.upY;
    return along >= -eps && along <= r.width + eps && up >= -eps && up <= r.height + eps;
  }

  /** Returns whether inner lies in outer enlarged by eps on every side. */
  public static boolean contains(OrientedRectangle outer, OrientedRectangle inner, double eps) {
    YPoint[] p = calcPoints(inner);
    for (int i = 0; i < 4; i++) {
      if (!contains(outer, p[i], eps)) {
        return false;
      }
    }
    return true;
  }

  /** Returns whether the segment s comes within distance eps of r. */
  public static boolean intersects(OrientedRectangle r, LineSegment s, double eps) {
    return within(calcPoints(r), new YPoint[]{s.getFirstEndPoint(), s.getSecondEndPoint()}, eps);
  }

  /** Returns whether the rectangle b comes within distance eps of r. */
  public static boolean intersects(OrientedRectangle r, YRectangle b, double eps) {
    return within(calcPoints(r), calcPoints(new OrientedRectangle(b)), eps);
  }

  /** Returns whether the convex polygons a and b overlap or are at most eps apart. */
  private static boolean within(YPoint[] a, YPoint[] b, double eps) {
    if (!separated(a, b) && !separated(b, a)) {
      return true;
    }
    for (int i = 0; i < a.length; i++) {
      for (int j = 0; j < b.length; j++) {
        if (LineSegment.distance(a[i], b[j], b[(j + 1) % b.length]) <= eps
            || LineSegment.distance(b[j], a[i], a[(i + 1) % a.length]) <= eps) {
          return true;
        }
      }
    }
    return false;
  }

  /** Returns whether a line along or across an edge of a separates a from b. */
  private static boolean separated(YPoint[] a, YPoint[] b) {
    for (int i = 0; i < a.length; i++) {
      double ex = a[(i + 1) % a.length].x - a[i].x;
      double ey = a[(i + 1) % a.length].y - a[i].y;
      if (gap(a, b, ex, ey) || gap(a, b, -ey, ex)) {
        return true;
      }
    }
    return false;
  }

  /** Returns whether the projections of a and b onto the axis (ax, ay) do not meet. */
  private static boolean gap(YPoint[] a, YPoint[] b, double ax, double ay) {
    double minA = Double.MAX_VALUE;
    double maxA = -Double.MAX_VALUE;
    double minB = Double.MAX_VALUE;
    double maxB = -Double.MAX_VALUE;
    for (int i = 0; i < a.length; i++) {
      double v = a[i].x * ax + a[i].y * ay;
      minA = Math.min(minA, v);
      maxA = Math.max(maxA, v);
    }
    for (int i = 0; i < b.length; i++) {
      double v = b[i].x * ax + b[i].y * ay;
      minB = Math.min(minB, v);
      maxB = Math.max(maxB, v);
    }
    return maxA < minB || maxB < minA;
  }

  /** Returns whether o is an oriented rectangle with the same anchor, size and up vector. */
  public boolean equals(Object o) {
    if (!(o instanceof OrientedRectangle)) {
      return false;
    }
    OrientedRectangle r = (OrientedRectangle) o;
    return anchorX == r.anchorX && anchorY == r.anchorY && width == r.width && height == r.height
        && upX == r.upX && upY == r.upY;
  }

  /** Returns a hash code consistent with {@link #equals(Object)}. */
  public int hashCode() {
    return getAnchor().hashCode() * 31 + new YPoint(upX, upY).hashCode();
  }
}
