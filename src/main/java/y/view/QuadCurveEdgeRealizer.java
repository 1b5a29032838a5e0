package y.view;

import java.awt.geom.GeneralPath;

/**
 * An edge realizer that rounds the polyline at each bend with a quadratic curve whose control point is the
 * bend. The straightness (0 to 1) sets how much of the adjacent segments stays straight: at 0 the curves meet
 * at the segment midpoints, at 1 the edge is the plain polyline.
 */
public class QuadCurveEdgeRealizer extends EdgeRealizer {
  private double straightness = 0.1;

  /** Creates a quad curve realizer of straightness 0.1. */
  public QuadCurveEdgeRealizer() {
  }

  /** Creates a quad curve realizer configured like the given realizer. */
  public QuadCurveEdgeRealizer(EdgeRealizer r) {
    super(r);
    if (r instanceof QuadCurveEdgeRealizer) {
      straightness = ((QuadCurveEdgeRealizer) r).straightness;
    }
  }

  /** Returns a quad curve realizer configured like the given one. */
  public EdgeRealizer createCopy(EdgeRealizer r) {
    return new QuadCurveEdgeRealizer(r);
  }

  /** Returns the straightness, 0 to 1. */
  public double getStraightness() {
    return straightness;
  }

  /** Sets the straightness, 0 to 1. */
  public void setStraightness(double straightness) {
    this.straightness = straightness;
  }

  /** Returns the rounded polyline through the points. */
  protected GeneralPath createPath(double[] p) {
    double f = (1 - straightness) / 2;
    GeneralPath path = new GeneralPath();
    path.moveTo((float) p[0], (float) p[1]);
    for (int i = 2; i + 2 < p.length; i += 2) {
      path.lineTo((float) (p[i] + (p[i - 2] - p[i]) * f), (float) (p[i + 1] + (p[i - 1] - p[i + 1]) * f));
      path.quadTo((float) p[i], (float) p[i + 1], (float) (p[i] + (p[i + 2] - p[i]) * f), (float) (p[i + 1] + (p[i + 3] - p[i + 1]) * f));
    }
    path.lineTo((float) p[p.length - 2], (float) p[p.length - 1]);
    return path;
  }
}
