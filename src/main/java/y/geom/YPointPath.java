package y.geom;

/**
 * An immutable polyline given by its points.
 */
public class YPointPath {
  private final YPoint[] points;

  /** Creates the path through the given points (the array is copied). */
  public YPointPath(YPoint[] points) {
    this.points = (YPoint[]) points.clone();
  }

  /** Returns the number of points. */
  public int length() {
    return points.length;
  }

  /** Returns the points in a new array. */
  public YPoint[] toArray() {
    return (YPoint[]) points.clone();
  }

  /** Returns the sum of the lengths of the segments. */
  public double calculateLength() {
    double l = 0;
    for (int i = 1; i < points.length; i++) {
      l += YPoint.distance(points[i - 1], points[i]);
    }
    return l;
  }

  /** Returns a cursor over the points, placed at the first point. */
  public YPointCursor points() {
    return new ArrayCursor(points);
  }

  /** Returns a cursor over the segments between consecutive points, placed at the first segment. */
  public YLineSegmentCursor lineSegments() {
    LineSegment[] s = new LineSegment[Math.max(0, points.length - 1)];
    for (int i = 0; i < s.length; i++) {
      s[i] = new LineSegment(points[i], points[i + 1]);
    }
    return new ArrayCursor(s);
  }

  /** A cursor over an array of points or segments. */
  private static class ArrayCursor implements YPointCursor, YLineSegmentCursor {
    private final Object[] items;
    private int index;

    ArrayCursor(Object[] items) {
      this.items = items;
    }

    public boolean ok() {
      return index >= 0 && index < items.length;
    }

    public void next() {
      index++;
    }

    public void prev() {
      index--;
    }

    public void toFirst() {
      index = 0;
    }

    public void toLast() {
      index = items.length - 1;
    }

    public Object current() {
      return items[index];
    }

    public int size() {
      return items.length;
    }

    public YPoint point() {
      return (YPoint) items[index];
    }

    public LineSegment lineSegment() {
      return (LineSegment) items[index];
    }
  }
}
