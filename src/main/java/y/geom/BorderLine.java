package y.geom;

import java.util.ArrayList;
import java.util.Arrays;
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

  /** Returns the pieces of the border in increasing order, each as a new array {from, to, value}. */
  public double[][] getSegments() {
    double[][] result = new double[segments.size()][];
    for (int i = 0; i < result.length; i++) {
      result[i] = (double[]) ((double[]) segments.get(i)).clone();
    }
    return result;
  }

  /** Makes this border the larger of itself and the other border; where only one is defined, that one counts. */
  public void mergeWithMax(BorderLine other) {
    merge(other, true);
  }

  /** Makes this border the smaller of itself and the other border; where only one is defined, that one counts. */
  public void mergeWithMin(BorderLine other) {
    merge(other, false);
  }

  /**
   * Returns the smallest value of <code>other - this</code> where both borders are defined, or positive infinity
   * if they share no interval.
   */
  public double getMinimalDistance(BorderLine other) {
    double min = Double.POSITIVE_INFINITY;
    double[] xs = breakpoints(other);
    for (int i = 0; i + 1 < xs.length; i++) {
      double m = middle(xs[i], xs[i + 1]);
      double a = valueAt(m);
      double b = other.valueAt(m);
      if (!Double.isNaN(a) && !Double.isNaN(b)) {
        min = Math.min(min, b - a);
      }
    }
    return min;
  }

  private void merge(BorderLine other, boolean max) {
    double[] xs = breakpoints(other);
    List result = new ArrayList();
    for (int i = 0; i + 1 < xs.length; i++) {
      double m = middle(xs[i], xs[i + 1]);
      double a = valueAt(m);
      double b = other.valueAt(m);
      double v = Double.isNaN(a) ? b : Double.isNaN(b) ? a : max ? Math.max(a, b) : Math.min(a, b);
      if (Double.isNaN(v)) {
        continue;
      }
      double[] last = result.isEmpty() ? null : (double[]) result.get(result.size() - 1);
      if (last != null && last[1] == xs[i] && last[2] == v) {
        last[1] = xs[i + 1];
      } else {
        result.add(new double[]{xs[i], xs[i + 1], v});
      }
    }
    segments.clear();
    segments.addAll(result);
  }

  /** The sorted distinct interval ends of both borders. */
  private double[] breakpoints(BorderLine other) {
    double[] xs = new double[2 * (segments.size() + other.segments.size())];
    int n = 0;
    for (int k = 0; k < 2; k++) {
      List l = k == 0 ? segments : other.segments;
      for (int i = 0; i < l.size(); i++) {
        xs[n++] = ((double[]) l.get(i))[0];
        xs[n++] = ((double[]) l.get(i))[1];
      }
    }
    Arrays.sort(xs);
    int m = 0;
    for (int i = 0; i < n; i++) {
      if (m == 0 || xs[i] != xs[m - 1]) {
        xs[m++] = xs[i];
      }
    }
    double[] result = new double[m];
    System.arraycopy(xs, 0, result, 0, m);
    return result;
  }

  /** A position strictly inside [a, b) that does not overflow for huge bounds. */
  private static double middle(double a, double b) {
    double m = a / 2 + b / 2;
    return m < b ? m : a;
  }

  /** The value at x, or NaN where the border is not defined. */
  private double valueAt(double x) {
    for (int i = 0; i < segments.size(); i++) {
      double[] s = (double[]) segments.get(i);
      if (x >= s[0] && x < s[1]) {
        return s[2];
      }
    }
    return Double.NaN;
  }
}
