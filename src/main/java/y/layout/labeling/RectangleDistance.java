package y.layout.labeling;

import y.geom.YRectangle;

/**
 * Rectangle distance helper for the candidate factory {@link LabelCandidateFactory}.
 */
class RectangleDistance {
  private RectangleDistance() {
  }

  /** Returns the gap between the two rectangles, 0 if they meet. */
  static double distance(YRectangle r1, YRectangle r2) {
    // Gap per axis, 0 where the projections overlap; the result is the straight-line distance
    // between nearest points.
    double dx = Math.max(0, Math.max(r1.x - (r2.x + r2.width), r2.x - (r1.x + r1.width)));
    double dy = Math.max(0, Math.max(r1.y - (r2.y + r2.height), r2.y - (r1.y + r1.height)));
    return Math.sqrt(dx * dx + dy * dy);
  }
}
