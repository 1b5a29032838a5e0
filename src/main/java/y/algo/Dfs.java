package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

/**
 * Depth-first search over a graph; subclasses override the visit hooks.
 * By default edges are followed in both directions and only the nodes reachable from the start node are visited.
 */
public class Dfs {
  private boolean directed;
  private boolean lookFurther;

  /**
   * Whether edges are followed from source to target only.
   */
  public void setDirectedMode(boolean directed) {
    this.directed = directed;
  }

  /**
   * Whether the search goes on from a not yet visited node once all nodes reachable from the start are done.
   */
  public void setLookFurtherMode(boolean lookFurther) {
    this.lookFurther = lookFurther;
  }

  /**
   * Starts the search at <code>start</code> (or at the first node if it is null).
   */
  public void start(Graph graph, Node start) {
    boolean[] visited = new boolean[graph.N()];
    Node[] stack = new Node[graph.N()];
    EdgeCursor[] cursors = new EdgeCursor[graph.N()];
    int dfsNum = 0;
    int compNum = 0;
    NodeCursor rest = graph.nodes();
    Node root = start != null ? start : graph.firstNode();
    while (root != null) {
      int sp = 0;
      stack[0] = root;
      cursors[0] = directed ? root.outEdges() : root.edges();
      visited[root.index()] = true;
      preVisit(root, dfsNum++);
      while (sp >= 0) {
        EdgeCursor ec = cursors[sp];
        if (ec.ok()) {
          Edge e = ec.edge();
          ec.next();
          Node w = e.opposite(stack[sp]);
          if (!visited[w.index()]) {
            visited[w.index()] = true;
            stack[++sp] = w;
            cursors[sp] = directed ? w.outEdges() : w.edges();
            preVisit(w, dfsNum++);
          }
        } else {
          postVisit(stack[sp], compNum++);
          cursors[sp--] = null;
        }
      }
      root = null;
      for (; lookFurther && root == null && rest.ok(); rest.next()) {
        if (!visited[rest.node().index()]) {
          root = rest.node();
        }
      }
    }
  }

  /**
   * Called when a node is reached; <code>dfsNumber</code> counts the nodes in the order they are reached.
   */
  protected void preVisit(Node node, int dfsNumber) {
  }

  /**
   * Called when all edges of a node are done; <code>completionNumber</code> counts the completed nodes.
   */
  protected void postVisit(Node node, int completionNumber) {
  }
}
