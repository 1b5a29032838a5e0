package y.layout.hierarchic;

import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Orders the nodes within each layer of a proper layered graph.
 */
public interface LayerSequencer {
  /**
   * Returns <code>layerCount</code> lists holding the nodes of each layer from left to right.
   * Every edge must run from layer i to layer i + 1.
   */
  NodeList[] getLayers(LayoutGraph graph, NodeMap layer, int layerCount);
}
