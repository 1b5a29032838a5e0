package y.layout;

/**
 * Data provider keys for port constraints and edge groups.
 */
public interface PortConstraintKeys {
  /** Key for the {@link PortConstraint} of each edge's source end. */
  Object SOURCE_PORT_CONSTRAINT_KEY = "y.layout.PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY";
  /** Key for the {@link PortConstraint} of each edge's target end. */
  Object TARGET_PORT_CONSTRAINT_KEY = "y.layout.PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY";
  /** Key for the source edge group id of each edge. */
  Object SOURCE_GROUPID_KEY = "y.layout.PortConstraintKeys.SOURCE_GROUPID_KEY";
  /** Key for the target edge group id of each edge. */
  Object TARGET_GROUPID_KEY = "y.layout.PortConstraintKeys.TARGET_GROUPID_KEY";
}
