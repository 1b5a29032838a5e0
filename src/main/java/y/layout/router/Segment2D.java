package y.layout.router;

/**
 * A segment of an edge path given by its two end points.
 */
class Segment2D extends Segment {
  Segment2D(double x1, double y1, double x2, double y2) {
    super(x1, y1, x2, y2);
  }
}
