package y.layout.router;

/**
 * Describes the bus an edge belongs to: the bus id, whether the edge path is fixed
 * and the ids of the node groups at its source and target.
 */
public class BusDescriptor {
  private final Object id;
  private final boolean fixed;
  private final Object sourceGroupId;
  private final Object targetGroupId;

  /** Creates a descriptor of a free edge of the given bus, without group ids. */
  public BusDescriptor(Object id) {
    this(id, false, null, null);
  }

  /** Creates a descriptor with the given bus id, fixed flag and end group ids. */
  public BusDescriptor(Object id, boolean fixed, Object sourceGroupId, Object targetGroupId) {
    this.id = id;
    this.fixed = fixed;
    this.sourceGroupId = sourceGroupId;
    this.targetGroupId = targetGroupId;
  }

  /** Returns the id of the bus. */
  public Object getID() {
    return id;
  }

  /** Returns whether the path of the edge is fixed. */
  public boolean isFixed() {
    return fixed;
  }

  /** Returns the id of the node group at the source. */
  public Object getSourceGroupID() {
    return sourceGroupId;
  }

  /** Returns the id of the node group at the target. */
  public Object getTargetGroupID() {
    return targetGroupId;
  }
}
