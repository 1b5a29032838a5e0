package y.algo;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

/**
 * Connectivity of graphs: components, reachability, and edges that make a graph (bi)connected.
 */
public class GraphConnectivity {
  private GraphConnectivity() {
  }

  /**
   * Writes to <code>compNum</code> the id (0, 1, ...) of the connected component of every node, edge directions
   * ignored, and returns the number of components.
   */
  public static int connectedComponents(Graph graph, NodeMap compNum) {
    int[] comp = new int[graph.N()];
    int count = components(graph, comp, null);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      compNum.setInt(nc.node(), comp[nc.node().index()]);
    }
    return count;
  }

  /**
   * Returns whether the graph has at most one connected component.
   */
  public static boolean isConnected(Graph graph) {
    return components(graph, new int[graph.N()], null) <= 1;
  }

  /**
   * Connects the components of the graph by a chain of new edges and returns these edges.
   */
  public static EdgeList makeConnected(Graph graph) {
    Node[] reps = new Node[graph.N()];
    int count = components(graph, new int[graph.N()], reps);
    EdgeList added = new EdgeList();
    for (int i = 1; i < count; i++) {
      added.add(graph.createEdge(reps[i - 1], reps[i]));
    }
    return added;
  }

  /**
   * Adds edges such that the graph becomes connected and has no cut vertex, and returns the added edges.
   */
  public static EdgeList makeBiconnected(Graph graph) {
    EdgeList added = makeConnected(graph);
    int n = graph.N();
    if (n < 3) {
      return added;
    }
    // depth-first search with low points; the blocks hanging at a cut vertex v get linked to
    // a neighbour of v in another block (its parent or its first neighbour)
    int[] num = new int[n];
    int[] lowpt = new int[n];
    Node[] parent = new Node[n];
    Node[] first = new Node[n];
    Node[] stack = new Node[n];
    Edge[] next = new Edge[n];
    boolean[] inPhase = new boolean[n];
    NodeList newSources = new NodeList();
    NodeList newTargets = new NodeList();
    Node root = graph.firstNode();
    int counter = 1;
    int sp = 0;
    stack[0] = root;
    num[root.index()] = lowpt[root.index()] = counter++;
    next[0] = root.firstOutEdge();
    while (sp >= 0) {
      Node v = stack[sp];
      int vi = v.index();
      if (next[sp] == null && !inPhase[sp]) {
        inPhase[sp] = true;
        next[sp] = v.firstInEdge();
      }
      Edge e = next[sp];
      if (e != null) {
        next[sp] = inPhase[sp] ? e.nextInEdge() : e.nextOutEdge();
        Node w = e.opposite(v);
        if (first[vi] == null && w != v) {
          first[vi] = w;
        }
        if (num[w.index()] == 0) {
          parent[w.index()] = v;
          num[w.index()] = lowpt[w.index()] = counter++;
          stack[++sp] = w;
          next[sp] = w.firstOutEdge();
          inPhase[sp] = false;
        } else {
          lowpt[vi] = Math.min(lowpt[vi], num[w.index()]);
        }
      } else {
        sp--;
        if (sp >= 0) {
          Node p = stack[sp];
          int pi = p.index();
          if (lowpt[vi] == num[pi]) {
            if (v == first[pi] && parent[pi] != null) {
              newSources.add(v);
              newTargets.add(parent[pi]);
            } else if (v != first[pi]) {
              newSources.add(first[pi]);
              newTargets.add(v);
            }
          }
          lowpt[pi] = Math.min(lowpt[pi], lowpt[vi]);
        }
      }
    }
    while (!newSources.isEmpty()) {
      added.add(graph.createEdge(newSources.popNode(), newTargets.popNode()));
    }
    return added;
  }

  /**
   * Returns the nodes reachable from <code>startNodes</code> along at most <code>maxDistance</code> directed
   * edges, start nodes excluded, in breadth-first order.
   */
  public static NodeList getSuccessors(Graph graph, NodeList startNodes, int maxDistance) {
    boolean[] seen = new boolean[graph.N()];
    NodeList layer = new NodeList();
    for (NodeCursor nc = startNodes.nodes(); nc.ok(); nc.next()) {
      seen[nc.node().index()] = true;
      layer.add(nc.node());
    }
    NodeList result = new NodeList();
    for (int d = 0; d < maxDistance && !layer.isEmpty(); d++) {
      NodeList nextLayer = new NodeList();
      for (NodeCursor nc = layer.nodes(); nc.ok(); nc.next()) {
        for (Edge e = nc.node().firstOutEdge(); e != null; e = e.nextOutEdge()) {
          Node w = e.target();
          if (!seen[w.index()]) {
            seen[w.index()] = true;
            nextLayer.add(w);
            result.add(w);
          }
        }
      }
      layer = nextLayer;
    }
    return result;
  }

  /**
   * Labels the components (edge directions ignored) in <code>comp</code>, stores one node of each in
   * <code>reps</code> if given, and returns their number.
   */
  private static int components(Graph graph, int[] comp, Node[] reps) {
    java.util.Arrays.fill(comp, -1);
    Node[] queue = new Node[graph.N()];
    int count = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node s = nc.node();
      if (comp[s.index()] >= 0) {
        continue;
      }
      if (reps != null) {
        reps[count] = s;
      }
      comp[s.index()] = count;
      int tail = 0;
      queue[tail++] = s;
      for (int head = 0; head < tail; head++) {
        Node v = queue[head];
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          if (comp[e.target().index()] < 0) {
            comp[e.target().index()] = count;
            queue[tail++] = e.target();
          }
        }
        for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
          if (comp[e.source().index()] < 0) {
            comp[e.source().index()] = count;
            queue[tail++] = e.source();
          }
        }
      }
      count++;
    }
    return count;
  }
}
