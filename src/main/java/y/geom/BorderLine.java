package y.geom;

import java.util.ArrayList;
import java.util.List;

/**
 * The border of a shape seen from one side: a piecewise-constant function that gives, for each interval of
 * positions along the side, how far the shape reaches.
 */
public class BorderLine {
  /** The pieces in increasing order, each {from, to, value}. */
  private final List segments = new ArrayList();

  /** Creates a border with the single value on the interval [from, to). */
  public BorderLine(double from, double to, double value) {
    segments.add(new double[]{from, to, value});
  }

  /** Returns the largest value of the border. */
  public double getMaxValue() {
    double max = -Double.MAX_VALUE;
    for (int i = 0; i < segments.size(); i++) {
      max = Math.max(max, ((double[]) segments.get(i))[2]);
    }
    return max;
  }
}
