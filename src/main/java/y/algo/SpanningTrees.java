package y.algo;

import java.util.Arrays;
import java.util.Comparator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;

/**
 * Spanning trees of undirected views of graphs.
 */
public class SpanningTrees {
  private SpanningTrees() {
  }

  /**
   * Returns the edges of a minimum spanning forest (Kruskal), edge directions ignored;
   * <code>cost</code> gives each edge's cost by getDouble.
   */
  public static EdgeList minimum(Graph graph, final DataProvider cost) {
    Edge[] edges = new Edge[graph.E()];
    int i = 0;
    for (y.base.EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      edges[i++] = ec.edge();
    }
    Arrays.sort(edges, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(cost.getDouble(o1), cost.getDouble(o2));
      }
    });
    int[] parent = new int[graph.N()];
    for (i = 0; i < parent.length; i++) {
      parent[i] = i;
    }
    EdgeList tree = new EdgeList();
    for (i = 0; i < edges.length; i++) {
      int a = find(parent, edges[i].source().index());
      int b = find(parent, edges[i].target().index());
      if (a != b) {
        parent[a] = b;
        tree.add(edges[i]);
      }
    }
    return tree;
  }

  private static int find(int[] parent, int v) {
    while (parent[v] != v) {
      parent[v] = parent[parent[v]];
      v = parent[v];
    }
    return v;
  }
}
