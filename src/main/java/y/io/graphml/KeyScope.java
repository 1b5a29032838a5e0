package y.io.graphml;

/**
 * The scope of a GraphML key: the kind of element whose data it describes (the key's <code>for</code> attribute).
 */
public final class KeyScope {
  /** Data of the <code>graphml</code> root element. */
  public static final KeyScope GRAPHML = new KeyScope("graphml");
  /** Data of graphs. */
  public static final KeyScope GRAPH = new KeyScope("graph");
  /** Data of nodes. */
  public static final KeyScope NODE = new KeyScope("node");
  /** Data of edges. */
  public static final KeyScope EDGE = new KeyScope("edge");
  /** Data of node ports. */
  public static final KeyScope PORT = new KeyScope("port");

  private final String name;

  private KeyScope(String name) {
    this.name = name;
  }

  /** Returns the scope name, the value of the key's <code>for</code> attribute. */
  public String getName() {
    return name;
  }
}
