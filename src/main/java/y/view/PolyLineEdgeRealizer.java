package y.view;

import java.awt.geom.GeneralPath;

/**
 * An edge realizer whose path is straight segments between the bends, optionally rounded at the bends.
 */
public class PolyLineEdgeRealizer extends EdgeRealizer {
  private boolean smoothedBends;

  /** Creates a polyline realizer. */
  public PolyLineEdgeRealizer() {
  }

  /** Creates a polyline realizer configured like the given realizer. */
  public PolyLineEdgeRealizer(EdgeRealizer r) {
    super(r);
    // Smoothing is copied only from another polyline realizer; otherwise it stays off.
    if (r instanceof PolyLineEdgeRealizer) {
      smoothedBends = ((PolyLineEdgeRealizer) r).smoothedBends;
    }
  }

  /** Returns a polyline realizer configured like the given one. */
  public EdgeRealizer createCopy(EdgeRealizer r) {
    return new PolyLineEdgeRealizer(r);
  }

  /** Returns whether the corners at the bends are rounded. */
  public boolean isSmoothedBends() {
    return smoothedBends;
  }

  /** Sets whether the corners at the bends are rounded. */
  public void setSmoothedBends(boolean smoothed) {
    smoothedBends = smoothed;
  }

  /** Returns straight segments through the points; with smoothed bends each corner becomes a curve. */
  protected GeneralPath createPath(double[] p) {
    GeneralPath path = new GeneralPath();
    // p holds flat x, y pairs and needs at least two points. The first and last are the endpoints,
    // and those between are the bends.
    path.moveTo((float) p[0], (float) p[1]);
    for (int i = 2; i < p.length - 2; i += 2) {
      if (smoothedBends) {
        // The radius is at most 10 and at most half the shorter adjacent segment, so neighbouring
        // curves cannot overlap. For example, segments of 30 and 12 give r = 6.
        double r = Math.min(10, Math.min(dist(p, i - 2, i), dist(p, i, i + 2)) / 2);
        // Goes straight to r before the bend, then curves through the bend as control point to r
        // after it.
        path.lineTo((float) toward(p, i, i - 2, r, 0), (float) toward(p, i, i - 2, r, 1));
        path.quadTo((float) p[i], (float) p[i + 1], (float) toward(p, i, i + 2, r, 0), (float) toward(p, i, i + 2, r, 1));
      } else {
        path.lineTo((float) p[i], (float) p[i + 1]);
      }
    }
    path.lineTo((float) p[p.length - 2], (float) p[p.length - 1]);
    return path;
  }

  private static double dist(double[] p, int a, int b) {
    return Math.sqrt((p[b] - p[a]) * (p[b] - p[a]) + (p[b + 1] - p[a + 1]) * (p[b + 1] - p[a + 1]));
  }

  private static double toward(double[] p, int from, int to, double r, int coord) {
    double l = dist(p, from, to);
    // A zero-length segment returns the bend itself instead of dividing 0 by 0.
    return l == 0 ? p[from + coord] : p[from + coord] + (p[to + coord] - p[from + coord]) * r / l;
  }
}
