package y.layout.hierarchic.incremental;

/**
 * Edge settings of {@link y.layout.hierarchic.IncrementalHierarchicLayouter}: orthogonal routing
 * and the minimum lengths of the first and last segment of each edge.
 */
public class EdgeLayoutDescriptor {
  private boolean orthogonallyRouted;
  private double minimumFirstSegmentLength = 10;
  private double minimumLastSegmentLength = 15;

  /** Returns whether edges consist of horizontal and vertical segments only. */
  public boolean isOrthogonallyRouted() {
    return orthogonallyRouted;
  }

  /** Sets whether edges consist of horizontal and vertical segments only (default false). */
  public void setOrthogonallyRouted(boolean orthogonallyRouted) {
    this.orthogonallyRouted = orthogonallyRouted;
  }

  /** Returns the minimum length of the segment at the source. */
  public double getMinimumFirstSegmentLength() {
    return minimumFirstSegmentLength;
  }

  /** Sets the minimum length of the segment at the source (default 10). */
  public void setMinimumFirstSegmentLength(double length) {
    this.minimumFirstSegmentLength = length;
  }

  /** Returns the minimum length of the segment at the target. */
  public double getMinimumLastSegmentLength() {
    return minimumLastSegmentLength;
  }

  /** Sets the minimum length of the segment at the target (default 15). */
  public void setMinimumLastSegmentLength(double length) {
    this.minimumLastSegmentLength = length;
  }
}
