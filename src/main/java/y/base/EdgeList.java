package y.base;

/**
 * A list of edges.
 */
public class EdgeList extends YList {
  /** Creates an empty list. */
  public EdgeList() {
  }

  /** Creates a list holding the edges of the cursor. */
  public EdgeList(EdgeCursor c) {
    super(c);
  }

  /** Creates a list holding the edges of the cursor for which the filter answers true. */
  public EdgeList(EdgeCursor c, DataProvider filter) {
    for (; c.ok(); c.next()) {
      if (filter.getBool(c.edge())) {
        addLast(c.edge());
      }
    }
  }

  /** Returns a cursor over the edges. */
  public EdgeCursor edges() {
    return new ListCursor(this);
  }

  /** Returns the first edge. */
  public Edge firstEdge() {
    return (Edge) first();
  }

  /** Returns the last edge. */
  public Edge lastEdge() {
    return (Edge) last();
  }

  /** Removes and returns the first edge. */
  public Edge popEdge() {
    return (Edge) pop();
  }
}
