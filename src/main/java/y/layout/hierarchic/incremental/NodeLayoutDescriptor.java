package y.layout.hierarchic.incremental;

/**
 * Node settings of {@link y.layout.hierarchic.IncrementalHierarchicLayouter}: where a node stands
 * within the height of its layer.
 */
public class NodeLayoutDescriptor {
  private double layerAlignment = 0.5;

  /** Returns the layer alignment. */
  public double getLayerAlignment() {
    return layerAlignment;
  }

  /** Sets the layer alignment: 0 top, 0.5 centre (default), 1 bottom of the layer. */
  public void setLayerAlignment(double layerAlignment) {
    this.layerAlignment = layerAlignment;
  }
}
