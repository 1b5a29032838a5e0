package y.layout.hierarchic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.hierarchic.incremental.GroupingSupport;
import y.layout.hierarchic.incremental.Layerer;
import y.layout.hierarchic.incremental.Layers;
import y.util.DataProviders;
import y.util.GraphHider;

/**
 * Hierarchic layouter: places the nodes in layers from top to bottom so that edges point downward.
 * Steps: layering (a {@link ConstraintLayerer} by default), reversal of upward edges, splitting of long
 * edges into chains of dummy nodes, ordering within the layers ({@link ClassicLayerSequencer}),
 * x coordinates ({@link SimplexDrawer}), y per layer, dummy nodes turned into bends, reversed edges
 * restored. Edges within a layer run straight between the facing sides; self-loops go round the right side.
 */
public class IncrementalHierarchicLayouter implements Layouter {
  private static final Object GROUPING_SUPPORT_KEY = "groupingSupport";
  private static final double SELF_LOOP_DISTANCE = 10;

  private Layerer layerer = new ConstraintLayerer();
  private final LayerSequencer sequencer = new ClassicLayerSequencer();
  private final AbstractDrawer drawer = new SimplexDrawer();

  /**
   * Creates a layouter with the default stages.
   */
  public IncrementalHierarchicLayouter() {
  }

  /**
   * Sets the layering stage.
   */
  public void setLayerer(Layerer layerer) {
    this.layerer = layerer;
  }

  /**
   * Returns true: every graph can be laid out.
   */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * Lays out the graph.
   */
  public void doLayout(LayoutGraph graph) {
    if (graph.isEmpty()) {
      return;
    }
    boolean ownSupport = graph.getDataProvider(GROUPING_SUPPORT_KEY) == null;
    if (ownSupport) {
      graph.addDataProvider(GROUPING_SUPPORT_KEY,
          DataProviders.createConstantDataProvider(new GroupingSupport(graph)));
    }
    try {
      layout(graph);
    } finally {
      if (ownSupport) {
        graph.removeDataProvider(GROUPING_SUPPORT_KEY);
      }
    }
  }

  private void layout(LayoutGraph graph) {
    GraphHider hider = new GraphHider(graph);
    EdgeList selfLoops = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().source() == ec.edge().target()) {
        selfLoops.add(ec.edge());
      }
    }
    hider.hide(selfLoops);

    LayerList layers = new LayerList();
    layerer.assignLayers(graph, layers, null);
    NodeMap layer = graph.createNodeMap();
    for (int i = 0; i < layers.size(); i++) {
      for (NodeCursor nc = layers.getLayer(i).nodes(); nc.ok(); nc.next()) {
        layer.setInt(nc.node(), i);
      }
    }
    EdgeList reversed = EdgeReverser.reverseUpwardEdges(graph, layer);

    // edges within a layer are routed afterwards; long edges become chains of dummy nodes
    EdgeList sameLayer = new EdgeList();
    EdgeList longEdges = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int span = layer.getInt(e.target()) - layer.getInt(e.source());
      if (span == 0) {
        sameLayer.add(e);
      } else {
        graph.setSourcePointRel(e, new YPoint(0, graph.getHeight(e.source()) * 0.5));
        graph.setTargetPointRel(e, new YPoint(0, -graph.getHeight(e.target()) * 0.5));
        if (span > 1) {
          longEdges.add(e);
        }
      }
    }
    hider.hide(sameLayer);
    NodeMap dummy = graph.createNodeMap();
    Map chains = new HashMap();
    for (EdgeCursor ec = longEdges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      NodeList chain = new NodeList();
      Node prev = e.source();
      for (int l = layer.getInt(e.source()) + 1; l < layer.getInt(e.target()); l++) {
        Node d = graph.createNode();
        graph.setSize(d, 1, 1);
        layer.setInt(d, l);
        dummy.setBool(d, true);
        Edge part = graph.createEdge(prev, d);
        if (prev == e.source()) {
          graph.setSourcePointRel(part, graph.getSourcePointRel(e));
        }
        chain.add(d);
        prev = d;
      }
      graph.setTargetPointRel(graph.createEdge(prev, e.target()), graph.getTargetPointRel(e));
      chains.put(e, chain);
    }
    hider.hide(longEdges);

    NodeList[] rows = sequencer.getLayers(graph, layer, layers.size());
    // the sequencer leaves the edges sorted for the last order it tried; sort them for the final one
    int[] position = new int[graph.N()];
    for (int i = 0; i < rows.length; i++) {
      int j = 0;
      for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
        position[nc.node().index()] = j++;
      }
    }
    graph.sortEdges(new o(position, (byte) 1), new o(position, (byte) 0));
    drawer.setDummyMap(dummy);
    drawer.assignCoordinates(graph, rows, null);

    for (EdgeCursor ec = longEdges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      YList bends = new YList();
      for (NodeCursor nc = ((NodeList) chains.get(e)).nodes(); nc.ok(); nc.next()) {
        bends.add(graph.getCenter(nc.node()));
        graph.removeNode(nc.node());
      }
      graph.setPoints(e, bends);
    }
    hider.unhideAll();
    graph.disposeNodeMap(dummy);
    graph.disposeNodeMap(layer);

    for (EdgeCursor ec = sameLayer.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      double side = graph.getCenterX(e.source()) < graph.getCenterX(e.target()) ? 0.5 : -0.5;
      graph.setSourcePointRel(e, new YPoint(side * graph.getWidth(e.source()), 0));
      graph.setTargetPointRel(e, new YPoint(-side * graph.getWidth(e.target()), 0));
      graph.setPoints(e, new YList());
    }
    for (EdgeCursor ec = selfLoops.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node n = e.source();
      double dx = graph.getWidth(n) * 0.5;
      double dy = graph.getHeight(n) * 0.25;
      double x = graph.getCenterX(n) + dx + SELF_LOOP_DISTANCE;
      graph.setSourcePointRel(e, new YPoint(dx, -dy));
      graph.setTargetPointRel(e, new YPoint(dx, dy));
      YList bends = new YList();
      bends.add(new YPoint(x, graph.getCenterY(n) - dy));
      bends.add(new YPoint(x, graph.getCenterY(n) + dy));
      graph.setPoints(e, bends);
    }
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
    }
  }

  /** Layers kept as a list of node lists. */
  private static class LayerList implements Layers {
    private final ArrayList lists = new ArrayList();

    public int size() {
      return lists.size();
    }

    public NodeList getLayer(int index) {
      return (NodeList) lists.get(index);
    }

    public NodeList insert(int index) {
      NodeList list = new NodeList();
      lists.add(index, list);
      return list;
    }
  }
}
