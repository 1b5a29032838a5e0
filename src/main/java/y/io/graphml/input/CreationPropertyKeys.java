package y.io.graphml.input;

/**
 * The keys of {@link CreationProperties}.
 */
public final class CreationPropertyKeys {
  /** <code>Boolean.TRUE</code> if the node is to be a group node. */
  public static final String IS_GROUP_NODE = "y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE";
  /** <code>Boolean.TRUE</code> if the node is to be a folder node. */
  public static final String IS_FOLDER_NODE = "y.io.graphml.input.CreationPropertyKeys.IS_FOLDER_NODE";
  /** The port object a port's input handlers made; the parser adds it to the owner's {@link #NODE_PORTS}. */
  public static final String PORT = "y.io.graphml.input.CreationPropertyKeys.PORT";
  /** The collection of the port objects of a node. */
  public static final String NODE_PORTS = "y.io.graphml.input.CreationPropertyKeys.NODE_PORTS";
  /** The port object an edge starts at. */
  public static final String SOURCE_PORT = "y.io.graphml.input.CreationPropertyKeys.SOURCE_PORT";
  /** The port object an edge ends at. */
  public static final String TARGET_PORT = "y.io.graphml.input.CreationPropertyKeys.TARGET_PORT";

  private CreationPropertyKeys() {
  }
}
