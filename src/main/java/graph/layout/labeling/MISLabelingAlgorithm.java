package graph.layout.labeling;

import java.util.LinkedHashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.EdgeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.IntersectionAlgorithm;
import y.geom.OrientedRectangle;
import y.geom.YLineSegmentCursor;
import y.layout.EdgeLabelLayout;
import y.layout.FreeEdgeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.LabelCandidate;
import y.layout.LabelLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.labeling.FreeLabelCandidates;

/**
 * Labeling by a maximal independent set of a conflict graph: one node per label candidate, an edge
 * between overlapping candidates of different labels, weighted by their overlap ratio.
 * Subclasses choose the independent set; its candidates are applied to the labels.
 */
public abstract class MISLabelingAlgorithm extends AbstractLabelingAlgorithm {
  /** Profit lost per unit of overlap with nodes, edges or selected candidates. */
  private static final double PENALTY_FACTOR = 100;

  /** Conflict graph of the current run. */
  Graph conflictGraph;
  /** Index of the label of each candidate node. */
  NodeMap nodesToID;
  /** {@link LabelCandidate} of each candidate node. */
  NodeMap nodesToBoxes;
  /** Overlap ratio of the two candidates of each conflict edge. */
  EdgeMap edgeCosts;
  /** Optimization strategy of the independent set selection. */
  private int optimizationStrategy;

  /** Returns an independent set of the conflict graph with at most one node per label. */
  abstract NodeList selectIndependentSet(Selectable[] flags);

  /**
   * Sets the optimization strategy: 4 selects the candidates in the order of their profits; any other
   * value (the default is 0) selects them greedily, lowering the profits of conflicting candidates.
   */
  public void setOptimizationStrategy(int optimizationStrategy) {
    this.optimizationStrategy = optimizationStrategy;
  }

  /** Returns the optimization strategy. */
  public int getOptimizationStrategy() {
    return optimizationStrategy;
  }

  /** Returns the factor applied to overlap costs. */
  double penaltyFactor() {
    return PENALTY_FACTOR;
  }

  /** Returns the profit of the candidate minus its weighted node and edge overlap penalty. */
  double getProfit(LabelCandidate c) {
    double profit = profitModel == null ? 1 : profitModel.getProfit(c);
    return profit - penaltyFactor() * c.getOverlapPenalty();
  }

  /** Returns a map holding the profit of every candidate node. */
  NodeMap assignProfit() {
    NodeMap profits = conflictGraph.createNodeMap();
    for (NodeCursor nc = conflictGraph.nodes(); nc.ok(); nc.next()) {
      profits.setDouble(nc.node(), getProfit((LabelCandidate) nodesToBoxes.get(nc.node())));
    }
    return profits;
  }

  void place(LayoutGraph graph, YList labels) {
    conflictGraph = new Graph();
    nodesToID = conflictGraph.createNodeMap();
    nodesToBoxes = conflictGraph.createNodeMap();
    edgeCosts = conflictGraph.createEdgeMap();
    Selectable[] flags = new Selectable[labels.size()];
    final Map candidateNodes = new LinkedHashMap();
    int id = 0;
    for (YCursor lc = labels.cursor(); lc.ok(); lc.next(), id++) {
      YList candidates = candidates(graph, (LabelLayout) lc.current());
      flags[id] = new Flag(!candidates.isEmpty());
      for (YCursor cc = candidates.cursor(); cc.ok(); cc.next()) {
        LabelCandidate c = (LabelCandidate) cc.current();
        penalise(graph, c);
        Node n = conflictGraph.createNode();
        nodesToBoxes.set(n, c);
        nodesToID.setInt(n, id);
        candidateNodes.put(c, n);
      }
    }
    IntersectionAlgorithm.intersect(candidateNodes.keySet(), new IntersectionAlgorithm.IntersectionHandler() {
      public void checkIntersection(Object a, Object b) {
        Node na = (Node) candidateNodes.get(a);
        Node nb = (Node) candidateNodes.get(b);
        double cost = LabelGeometry.overlapRatio(((LabelCandidate) a).getBox(), ((LabelCandidate) b).getBox());
        if (cost > 0 && nodesToID.getInt(na) != nodesToID.getInt(nb)) {
          edgeCosts.setDouble(conflictGraph.createEdge(na, nb), cost);
        }
      }
    });
    for (NodeCursor nc = selectIndependentSet(flags).nodes(); nc.ok(); nc.next()) {
      ((LabelCandidate) nodesToBoxes.get(nc.node())).propagate();
    }
  }

  /** Returns the candidates of the label: those of its model, or for a free model those around its owner. */
  private static YList candidates(LayoutGraph graph, LabelLayout label) {
    if (label instanceof NodeLabelLayout) {
      NodeLabelLayout nl = (NodeLabelLayout) label;
      if (nl.getLabelModel() instanceof FreeNodeLabelModel) {
        return FreeLabelCandidates.getCandidates(nl, graph);
      }
      return nl.getLabelModel().getLabelCandidates(nl, graph.getNodeLayout(graph.getFeature(nl)));
    }
    EdgeLabelLayout el = (EdgeLabelLayout) label;
    if (el.getLabelModel() instanceof FreeEdgeLabelModel) {
      return FreeLabelCandidates.getCandidates(el, graph);
    }
    Edge e = graph.getFeature(el);
    return el.getLabelModel().getLabelCandidates(el, graph.getEdgeLayout(e),
        graph.getNodeLayout(e.source()), graph.getNodeLayout(e.target()));
  }

  /**
   * Sets the node and edge overlap penalties of the candidate as the sums of its overlap ratios with the
   * node boxes and of its segment costs. An internal candidate may overlap its own node or edge.
   */
  private void penalise(LayoutGraph graph, LabelCandidate c) {
    Object owner = c.getOwner() instanceof NodeLabelLayout
        ? (Object) graph.getFeature((NodeLabelLayout) c.getOwner())
        : graph.getFeature((EdgeLabelLayout) c.getOwner());
    OrientedRectangle box = c.getBox();
    if (removeNodeOverlaps) {
      double penalty = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (!c.isInternal() || nc.node() != owner) {
          penalty += LabelGeometry.overlapRatioWithRect(box, graph.getRectangle(nc.node()));
        }
      }
      c.setNodeOverlapPenalty(penalty);
    }
    if (removeEdgeOverlaps) {
      double penalty = 0;
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        if (c.isInternal() && ec.edge() == owner) {
          continue;
        }
        for (YLineSegmentCursor sc = graph.getPath(ec.edge()).lineSegments(); sc.ok(); sc.next()) {
          penalty += LabelGeometry.segmentCost(box, sc.lineSegment());
        }
      }
      c.setEdgeOverlapPenalty(penalty);
    }
  }

  /** Flag of a label: selectable when its model offers at least one candidate. */
  private static class Flag implements Selectable {
    private final boolean selectable;

    Flag(boolean selectable) {
      this.selectable = selectable;
    }

    public boolean isSelectable() {
      return selectable;
    }
  }
}
