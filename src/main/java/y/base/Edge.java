package y.base;

/**
 * A directed edge of a {@link Graph}.
 */
public class Edge {
  Graph graph;
  int index;
  Node source;
  Node target;
  Edge prev;
  Edge next;
  Edge prevOut;
  Edge nextOut;
  Edge prevIn;
  Edge nextIn;

  Edge(Graph graph, Node source, Node target) {
    this.graph = graph;
    this.source = source;
    this.target = target;
  }

  /** Returns the source node. */
  public Node source() {
    return source;
  }

  /** Returns the target node. */
  public Node target() {
    return target;
  }

  /** Returns the end node other than the given one. */
  public Node opposite(Node v) {
    return v == source ? target : source;
  }

  /** Returns whether source and target are the same node. */
  public boolean isSelfLoop() {
    return source == target;
  }

  /** Returns the position of this edge among the visible edges of its graph. */
  public int index() {
    return index;
  }

  /** Returns the graph, or null if the edge is hidden or removed. */
  public Graph getGraph() {
    return graph;
  }

  /** Returns the next edge in the source's out-edge list. */
  public Edge nextOutEdge() {
    return nextOut;
  }

  /** Returns the next edge in the target's in-edge list. */
  public Edge nextInEdge() {
    return nextIn;
  }
}
