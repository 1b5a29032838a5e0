package y.layout.hierarchic.incremental;

import y.base.NodeList;

/**
 * The layers of a hierarchic layout, topmost first; each layer is a list of nodes.
 */
public interface Layers {
  /**
   * Returns the number of layers.
   */
  int size();

  /**
   * Returns the nodes of the layer with the given index.
   */
  NodeList getLayer(int index);

  /**
   * Inserts a new empty layer at the given index and returns its node list.
   */
  NodeList insert(int index);
}
