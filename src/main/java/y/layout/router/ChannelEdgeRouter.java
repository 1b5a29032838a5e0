package y.layout.router;

/**
 * Edge router that routes edges through the channels between nodes; here only its data provider key.
 */
public class ChannelEdgeRouter {
  /** Data provider key marking the edges to route (boolean). */
  public static final Object AFFECTED_EDGES = "y.layout.router.ChannelEdgeRouter.AFFECTED_EDGES";
}
