package y.layout.hierarchic.incremental;

import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.hierarchic.GivenLayersLayerer;

/**
 * Runs a classic {@link y.layout.hierarchic.Layerer} as a layering stage of the incremental layouter.
 */
public class OldLayererWrapper implements Layerer {
  private final y.layout.hierarchic.Layerer layerer;

  /**
   * Wraps the given classic layerer.
   */
  public OldLayererWrapper(y.layout.hierarchic.Layerer layerer) {
    this.layerer = layerer;
  }

  /**
   * Runs the classic layerer, turns the edges it reversed back and appends its layers, without empty ones,
   * to <code>layers</code>.
   */
  public void assignLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    NodeMap layer = graph.createNodeMap();
    EdgeList reversed = new EdgeList();
    layerer.assignNodeLayer(graph, layer, reversed);
    int count = new GivenLayersLayerer().normalize(graph, layer, layer);
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
    }
    int first = layers.size();
    for (int i = 0; i < count; i++) {
      layers.insert(first + i);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      layers.getLayer(first + layer.getInt(nc.node())).add(nc.node());
    }
    graph.disposeNodeMap(layer);
  }
}
