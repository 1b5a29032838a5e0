package y.layout.labeling;

import y.base.YList;
import y.layout.EdgeLabelLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;

/**
 * Candidate positions for labels with a free label model, made by the candidate factory {@link LabelCandidateFactory}.
 */
public class FreeLabelCandidates {
  /**
   * Holds static methods only and is never instantiated.
   */
  private FreeLabelCandidates() {
  }

  /** Returns the {@link y.layout.LabelCandidate}s of the node label around its node in the graph. */
  public static YList getCandidates(NodeLabelLayout label, LayoutGraph graph) {
    // Delegates to the factory, which keeps a gap of 4 between the node border and each candidate.
    return LabelCandidateFactory.createCandidates(label, graph);
  }

  /**
   * Returns the {@link y.layout.LabelCandidate}s of the edge label along its edge's path in the graph,
   * on the sides that its preferred placement allows.
   */
  public static YList getCandidates(EdgeLabelLayout label, LayoutGraph graph) {
    // Delegates with reverse off, so the side bits of the preferred placement are used as given.
    return LabelCandidateFactory.createCandidates(label, graph);
  }
}
