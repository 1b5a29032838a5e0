package y.view;

import java.awt.geom.GeneralPath;

/**
 * An edge realizer that draws cubic Bezier curves whose control points are the bends: each two bends and the
 * next point form one curve segment; one or no bend left over gives a quadratic or straight last segment.
 */
public class BezierEdgeRealizer extends EdgeRealizer {
  /** Creates a Bezier realizer. */
  public BezierEdgeRealizer() {
  }

  /** Creates a Bezier realizer configured like the given realizer. */
  public BezierEdgeRealizer(EdgeRealizer r) {
    super(r);
  }

  /** Returns a Bezier realizer configured like the given one. */
  public EdgeRealizer createCopy(EdgeRealizer r) {
    return new BezierEdgeRealizer(r);
  }

  /** Returns the Bezier curves through the points. */
  protected GeneralPath createPath(double[] p) {
    GeneralPath path = new GeneralPath();
    path.moveTo((float) p[0], (float) p[1]);
    int i = 2;
    while (i < p.length) {
      int left = (p.length - i) / 2;
      if (left >= 3) {
        path.curveTo((float) p[i], (float) p[i + 1], (float) p[i + 2], (float) p[i + 3], (float) p[i + 4], (float) p[i + 5]);
        i += 6;
      } else if (left == 2) {
        path.quadTo((float) p[i], (float) p[i + 1], (float) p[i + 2], (float) p[i + 3]);
        i += 4;
      } else {
        path.lineTo((float) p[i], (float) p[i + 1]);
        i += 2;
      }
    }
    return path;
  }
}
