package y.layout;

/**
 * A possible port for an edge end: a side (direction bitmask, 1 north, 2 south, 4 east, 8 west),
 * optionally a fixed offset from the node centre, and a cost.
 */
public class PortCandidate {
  /** Key for a Collection of source PortCandidates per edge. */
  public static final Object SOURCE_PCLIST_DPKEY = "y.layout.PortCandidate.SOURCE_PCLIST_DPKEY";
  /** Key for a Collection of target PortCandidates per edge. */
  public static final Object TARGET_PCLIST_DPKEY = "y.layout.PortCandidate.TARGET_PCLIST_DPKEY";

  private final double xOffset;
  private final double yOffset;
  private final int direction;
  private final double cost;
  private final boolean fixed;

  private PortCandidate(double xOffset, double yOffset, int direction, double cost, boolean fixed) {
    this.xOffset = xOffset;
    this.yOffset = yOffset;
    this.direction = direction;
    this.cost = cost;
    this.fixed = fixed;
  }

  /** Returns a fixed candidate at the given offset from the node centre, with a cost. */
  public static PortCandidate createCandidate(double xOffset, double yOffset, int direction, double cost) {
    return new PortCandidate(xOffset, yOffset, direction, cost, true);
  }

  /** Returns a fixed candidate at the given offset from the node centre, without cost. */
  public static PortCandidate createCandidate(double xOffset, double yOffset, int direction) {
    return new PortCandidate(xOffset, yOffset, direction, 0, true);
  }

  /** Returns a free candidate anywhere on the given side. */
  public static PortCandidate createCandidate(int direction) {
    return new PortCandidate(0, 0, direction, 0, false);
  }

  /** Returns whether the port offset is fixed. */
  public boolean isFixed() {
    return fixed;
  }

  /** Returns the direction bitmask. */
  public int getDirection() {
    return direction;
  }

  /** Returns the x offset from the node centre (fixed candidates). */
  public double getXOffset() {
    return xOffset;
  }

  /** Returns the y offset from the node centre (fixed candidates). */
  public double getYOffset() {
    return yOffset;
  }

  /** Returns the cost of using this candidate. */
  public double getCost() {
    return cost;
  }
}
