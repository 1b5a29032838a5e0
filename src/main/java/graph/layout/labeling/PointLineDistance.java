package graph.layout.labeling;

import y.geom.LineSegment;
import y.geom.YPoint;

/**
 * The distance between a point and a line segment.
 */
class PointLineDistance {
  private PointLineDistance() {
  }

  /** Returns the distance from p to the nearest point of the segment s. */
  static double distance(LineSegment s, YPoint p) {
    YPoint a = s.getFirstEndPoint();
    YPoint b = s.getSecondEndPoint();
    double dx = b.x - a.x;
    double dy = b.y - a.y;
    double ll = dx * dx + dy * dy;
    double t = ll == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / ll));
    return YPoint.distance(p.x, p.y, a.x + t * dx, a.y + t * dy);
  }
}
