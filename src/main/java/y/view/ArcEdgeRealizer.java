package y.view;

import java.awt.geom.GeneralPath;

/**
 * An edge realizer that draws a curved arc from the source end to the target end, bulging to the left of the
 * edge direction. Its height (the distance of the apex from the straight line) is either fixed or a fixed
 * ratio of the distance between the ends.
 */
public class ArcEdgeRealizer extends EdgeRealizer {
  /** Arc type: the height is fixed. */
  public static final byte FIXED_HEIGHT = 0;
  /** Arc type: the height is the ratio times the distance of the ends. */
  public static final byte FIXED_RATIO = 1;

  private byte arcType = FIXED_RATIO;
  private float ratio = 0.25f;
  private float height = 20;

  /** Creates an arc realizer of ratio 0.25. */
  public ArcEdgeRealizer() {
  }

  /** Creates an arc realizer configured like the given realizer. */
  public ArcEdgeRealizer(EdgeRealizer r) {
    super(r);
    if (r instanceof ArcEdgeRealizer) {
      ArcEdgeRealizer a = (ArcEdgeRealizer) r;
      arcType = a.arcType;
      ratio = a.ratio;
      height = a.height;
    }
  }

  /** Returns an arc realizer configured like the given one. */
  public EdgeRealizer createCopy(EdgeRealizer r) {
    return new ArcEdgeRealizer(r);
  }

  /** Returns the arc type, FIXED_HEIGHT or FIXED_RATIO. */
  public byte getArcType() {
    return arcType;
  }

  /** Sets the arc type, FIXED_HEIGHT or FIXED_RATIO. */
  public void setArcType(byte type) {
    arcType = type;
  }

  /** Returns the height-to-distance ratio used by FIXED_RATIO. */
  public float getRatio() {
    return ratio;
  }

  /** Sets the height-to-distance ratio used by FIXED_RATIO. */
  public void setRatio(float ratio) {
    this.ratio = ratio;
  }

  /** Returns the height used by FIXED_HEIGHT. */
  public float getHeight() {
    return height;
  }

  /** Sets the height used by FIXED_HEIGHT; a negative height bulges to the right. */
  public void setHeight(float height) {
    this.height = height;
  }

  /** Returns a parabolic arc between the first and last point whose apex lies at the arc height. */
  protected GeneralPath createPath(double[] p) {
    int m = p.length;
    double dx = p[m - 2] - p[0];
    double dy = p[m - 1] - p[1];
    double len = Math.sqrt(dx * dx + dy * dy);
    double h = arcType == FIXED_HEIGHT ? height : ratio * len;
    double f = len == 0 ? 0 : 2 * h / len;
    GeneralPath path = new GeneralPath();
    path.moveTo((float) p[0], (float) p[1]);
    path.quadTo((float) (p[0] + dx / 2 + dy * f), (float) (p[1] + dy / 2 - dx * f), (float) p[m - 2], (float) p[m - 1]);
    return path;
  }
}
