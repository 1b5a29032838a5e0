package y.view;

import java.awt.geom.GeneralPath;

/**
 * An edge realizer that draws a smooth (Catmull-Rom) spline through the source end, the bends and the
 * target end.
 */
public class SplineEdgeRealizer extends EdgeRealizer {
  /** Creates a spline realizer. */
  public SplineEdgeRealizer() {
  }

  /** Creates a spline realizer configured like the given realizer. */
  public SplineEdgeRealizer(EdgeRealizer r) {
    super(r);
  }

  /** Returns a spline realizer configured like the given one. */
  public EdgeRealizer createCopy(EdgeRealizer r) {
    return new SplineEdgeRealizer(r);
  }

  /** Returns the spline through the points as cubic segments. */
  protected GeneralPath createPath(double[] p) {
    GeneralPath path = new GeneralPath();
    path.moveTo((float) p[0], (float) p[1]);
    int m = p.length;
    for (int i = 0; i + 2 < m; i += 2) {
      int prev = Math.max(0, i - 2);
      int next = Math.min(m - 2, i + 4);
      path.curveTo((float) (p[i] + (p[i + 2] - p[prev]) / 6), (float) (p[i + 1] + (p[i + 3] - p[prev + 1]) / 6),
          (float) (p[i + 2] - (p[next] - p[i]) / 6), (float) (p[i + 3] - (p[next + 1] - p[i + 1]) / 6),
          (float) p[i + 2], (float) p[i + 3]);
    }
    return path;
  }
}
