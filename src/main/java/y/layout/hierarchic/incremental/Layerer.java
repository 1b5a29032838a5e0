package y.layout.hierarchic.incremental;

import y.layout.LayoutGraph;

/**
 * Layering stage of {@link y.layout.hierarchic.IncrementalHierarchicLayouter}.
 */
public interface Layerer {
  /**
   * Distributes the nodes of the graph to layers appended to <code>layers</code>, topmost first, none
   * left empty. The graph is left as it was: edges may point upward or stay within a layer.
   * @param ldp layout data of the current run (may be null)
   */
  void assignLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp);
}
