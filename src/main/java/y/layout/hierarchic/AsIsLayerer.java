package y.layout.hierarchic;

import java.util.Arrays;
import java.util.Comparator;

import y.base.EdgeList;
import y.base.Node;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Takes the layers from the current drawing: nodes whose vertical extents overlap share a layer.
 */
public class AsIsLayerer implements Layerer {
  /**
   * Creates a new instance.
   */
  public AsIsLayerer() {
  }

  /**
   * Layers the nodes by their current vertical extents, reverses upward edges and returns the number of layers.
   */
  public int assignNodeLayer(final LayoutGraph graph, NodeMap layer, EdgeList reversedEdges) {
    Node[] nodes = graph.getNodeArray();
    Arrays.sort(nodes, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(graph.getY((Node) o1), graph.getY((Node) o2));
      }
    });
    int count = 0;
    double bottom = 0;
    for (int i = 0; i < nodes.length; i++) {
      double y = graph.getY(nodes[i]);
      if (i == 0 || y >= bottom) {
        count++;
        bottom = y + graph.getHeight(nodes[i]);
      } else {
        bottom = Math.max(bottom, y + graph.getHeight(nodes[i]));
      }
      layer.setInt(nodes[i], count - 1);
    }
    reversedEdges.addAll(EdgeReverser.reverseUpwardEdges(graph, layer));
    return count;
  }
}
