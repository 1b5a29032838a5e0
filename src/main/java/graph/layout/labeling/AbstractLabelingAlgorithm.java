package graph.layout.labeling;

import y.base.DataMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.EdgeLabelLayout;
import y.layout.FreeEdgeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.ProfitModel;
import y.util.Maps;

/**
 * Base class of the label placement algorithms. The algorithm places each label on one of its candidate
 * positions; labels with a free model take theirs from {@link y.layout.labeling.FreeLabelCandidates} and
 * are moved off the overlaps they still have afterwards.
 */
public abstract class AbstractLabelingAlgorithm {
  /** Always false; read by the labeling loops. */
  public static boolean z;

  boolean removeNodeOverlaps;
  boolean removeEdgeOverlaps;
  ProfitModel profitModel;

  /** Sets whether candidates that overlap nodes are penalised. */
  public void setRemoveNodeOverlaps(boolean removeNodeOverlaps) {
    this.removeNodeOverlaps = removeNodeOverlaps;
  }

  /** Sets whether candidates that overlap edges are penalised. */
  public void setRemoveEdgeOverlaps(boolean removeEdgeOverlaps) {
    this.removeEdgeOverlaps = removeEdgeOverlaps;
  }

  /** Sets the model that rates the candidates; without one every candidate has profit 1. */
  public void setProfitModel(ProfitModel profitModel) {
    this.profitModel = profitModel;
  }

  /**
   * Places the given node labels and edge labels of the graph by setting their model parameters.
   * @param nodeLabels list of {@link NodeLabelLayout}s of the graph
   * @param edgeLabels list of {@link EdgeLabelLayout}s of the graph
   */
  public void label(LayoutGraph graph, YList nodeLabels, YList edgeLabels) {
    // Node labels are added before edge labels, so place sees them in that order.
    YList labels = new YList();
    // Only labels with a free model get an entry; every other label reads as false through
    // getBool.
    DataMap free = Maps.createHashedDataMap();
    boolean anyFree = false;
    for (YCursor c = nodeLabels.cursor(); c.ok(); c.next()) {
      NodeLabelLayout l = (NodeLabelLayout) c.current();
      if (l.getLabelModel() instanceof FreeNodeLabelModel) {
        free.setBool(l, true);
        anyFree = true;
      }
      labels.add(l);
    }
    for (YCursor c = edgeLabels.cursor(); c.ok(); c.next()) {
      EdgeLabelLayout l = (EdgeLabelLayout) c.current();
      if (l.getLabelModel() instanceof FreeEdgeLabelModel) {
        free.setBool(l, true);
        anyFree = true;
      }
      labels.add(l);
    }
    // Subclasses never receive an empty list from here.
    if (!labels.isEmpty()) {
      place(graph, labels);
    }
    // Runs after place, so free labels are moved off the overlaps left by the chosen candidates;
    // skipped when no label has a free model.
    if (anyFree) {
      new LabelPlacer().placeLabels(graph, free);
    }
  }

  /** Places the given labels on candidates by their model parameters. */
  abstract void place(LayoutGraph graph, YList labels);
}
