package y.layout.partial;

import y.geom.YPoint;

/**
 * Free horizontal segments of a layer.
 */
class LayerSegments
{
  /**
   * A horizontal segment with a rank; segments are ordered by rank, then from left to right.
   */
  static class Segment implements Comparable
  {
    final YPoint from;
    final YPoint to;
    final int rank;

    Segment(final YPoint from, final YPoint to, final int rank)
    {
      this.from = from;
      this.to = to;
      this.rank = rank;
    }

    public int compareTo(final Object o)
    {
      final Segment s = (Segment)o;
      return rank != s.rank ? (rank < s.rank ? -1 : 1) : Double.compare(from.getX(), s.from.getX());
    }
  }
}
