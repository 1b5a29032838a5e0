package y.layout;

import y.base.DataProvider;
import y.base.Edge;

/**
 * Restricts the side of a node where an edge end may connect; strong constraints also fix the port.
 */
public class PortConstraint {
  /** Any side. */
  public static final byte ANY_SIDE = 0;
  /** Top side. */
  public static final byte NORTH = 1;
  /** Bottom side. */
  public static final byte SOUTH = 2;
  /** Right side. */
  public static final byte EAST = 4;
  /** Left side. */
  public static final byte WEST = 8;

  private final byte side;
  private final boolean strong;

  private PortConstraint(byte side, boolean strong) {
    this.side = side;
    this.strong = strong;
  }

  /** Returns a weak constraint for the given side. */
  public static PortConstraint create(byte side) {
    return new PortConstraint(side, false);
  }

  /** Returns a constraint for the given side; a strong one keeps the current port. */
  public static PortConstraint create(byte side, boolean strong) {
    return new PortConstraint(side, strong);
  }

  /** Returns the source port constraint of the edge, or null. */
  public static PortConstraint getSPC(LayoutGraph graph, Edge e) {
    return get(graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY), e);
  }

  /** Returns the target port constraint of the edge, or null. */
  public static PortConstraint getTPC(LayoutGraph graph, Edge e) {
    return get(graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY), e);
  }

  private static PortConstraint get(DataProvider dp, Edge e) {
    return dp == null ? null : (PortConstraint) dp.get(e);
  }

  /** Returns the side. */
  public byte getSide() {
    return side;
  }

  /** Returns whether the port is fixed. */
  public boolean isStrong() {
    return strong;
  }

  /** Returns whether any side is allowed. */
  public boolean isAtAnySide() {
    return side == ANY_SIDE;
  }

  /** Returns whether the side is the top side. */
  public boolean isAtNorth() {
    return side == NORTH;
  }

  /** Returns whether the side is the bottom side. */
  public boolean isAtSouth() {
    return side == SOUTH;
  }

  /** Returns whether the side is the right side. */
  public boolean isAtEast() {
    return side == EAST;
  }

  /** Returns whether the side is the left side. */
  public boolean isAtWest() {
    return side == WEST;
  }
}
