package y.layout.hierarchic;

import java.util.Arrays;

import y.base.DataAcceptor;
import y.base.DataProvider;
import y.base.Node;
import y.layout.LayoutGraph;
import y.util.Comparators;

/**
 * Works with layers given as integer values per node.
 */
public class GivenLayersLayerer {
  /**
   * Creates a new instance.
   */
  public GivenLayersLayerer() {
  }

  /**
   * Maps the layer values read from <code>in</code> to 0..k-1 keeping their order, writes them to
   * <code>out</code> and returns k, the number of distinct values.
   */
  public int normalize(LayoutGraph graph, DataProvider in, DataAcceptor out) {
    Node[] nodes = graph.getNodeArray();
    Arrays.sort(nodes, Comparators.createIntDataComparator(in));
    int count = 0;
    int[] values = new int[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      values[i] = in.getInt(nodes[i]);
    }
    for (int i = 0; i < nodes.length; i++) {
      if (i > 0 && values[i] != values[i - 1]) {
        count++;
      }
      out.setInt(nodes[i], count);
    }
    return nodes.length == 0 ? 0 : count + 1;
  }
}
