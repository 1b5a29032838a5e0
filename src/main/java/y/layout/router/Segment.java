package y.layout.router;

import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * A straight line segment between two points.
 */
class Segment {
  private final double x1;
  private final double y1;
  private final double x2;
  private final double y2;

  Segment(double x1, double y1, double x2, double y2) {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  Segment(YPoint start, YPoint end) {
    this(start.x, start.y, end.x, end.y);
  }

  double getX1() {
    return x1;
  }

  double getY1() {
    return y1;
  }

  double getX2() {
    return x2;
  }

  double getY2() {
    return y2;
  }

  YPoint getStart() {
    return new YPoint(x1, y1);
  }

  YPoint getEnd() {
    return new YPoint(x2, y2);
  }

  double getMinX() {
    return Math.min(x1, x2);
  }

  double getMaxX() {
    return Math.max(x1, x2);
  }

  double getMinY() {
    return Math.min(y1, y2);
  }

  double getMaxY() {
    return Math.max(y1, y2);
  }

  YRectangle getBounds() {
    return new YRectangle(getMinX(), getMinY(), getMaxX() - getMinX(), getMaxY() - getMinY());
  }

  /** Returns whether this closed segment and the other one have a common point. */
  boolean intersects(Segment s) {
    if (s.getMaxX() < getMinX() || getMaxX() < s.getMinX() || s.getMaxY() < getMinY() || getMaxY() < s.getMinY()) {
      return false;
    }
    double d1 = side(s.x1, s.y1);
    double d2 = side(s.x2, s.y2);
    double d3 = s.side(x1, y1);
    double d4 = s.side(x2, y2);
    return d1 * d2 <= 0 && d3 * d4 <= 0;
  }

  // the sign tells the side of the point relative to the line through this segment
  private double side(double x, double y) {
    return (x2 - x1) * (y - y1) - (y2 - y1) * (x - x1);
  }
}
