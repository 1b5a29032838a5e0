/*
 * Builds small DefaultLayoutGraph scenes, runs GreedyMISLabeling on them and checks which label
 * positions it chose. SidesModel offers four candidates around a node, and sidesLabels gives every
 * node one such label that starts at the centre parameter. The helper box recomputes a label's
 * bounding box from its model and current parameter, so the checks see what the labeling wrote.
 * assertFree then tests every label against every node and every other label, and each test adds
 * assertions on which side parameter won.
 */
package graph.layout.labeling;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.LabelCandidate;
import y.layout.LabelLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelLayoutImpl;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;
import y.layout.ProfitModel;
import y.layout.SliderEdgeLabelModel;

public class GreedyMISLabelingTest {
  /** Node label model: parameter 0 centres the label on the node, 1..4 put it above, below, left, right. */
  static class SidesModel implements NodeLabelModel {
    /**
     * For k = 4 and a 20-wide label, dx = (w + 20) / 2 + 2, which puts the label's left edge 2
     * past the node's right edge; k = 1 and 3 subtract the offset (above, left), k = 2 and 4 add
     * it, and k = 0 leaves both offsets at 0.
     */
    public OrientedRectangle getLabelPlacement(YDimension s, NodeLayout n, Object p) {
      int k = ((Integer) p).intValue();
      double dx = k < 3 ? 0 : (n.getWidth() + s.width) / 2 + 2;
      double dy = k == 0 || k > 2 ? 0 : (n.getHeight() + s.height) / 2 + 2;
      OrientedRectangle r = new OrientedRectangle(0, 0, s.width, s.height);
      r.setCenter(n.getX() + n.getWidth() / 2 + (k == 3 ? -dx : dx), n.getY() + n.getHeight() / 2 + (k == 1 ? -dy : dy));
      return r;
    }

    /**
     * Offers only parameters 1 to 4 and never the centre 0, so a label that takes any candidate is
     * moved off its node.
     */
    public YList getLabelCandidates(NodeLabelLayout l, NodeLayout n) {
      YList list = new YList();
      for (int k = 1; k <= 4; k++) {
        list.add(new NodeLabelCandidate(getLabelPlacement(l.getOrientedBox().getSize(), n, new Integer(k)),
            new Integer(k), l, false));
      }
      return list;
    }

    /**
     * Whatever box is passed, the new parameter is the centre, 0.
     */
    public Object createModelParameter(OrientedRectangle box, NodeLayout n) {
      return new Integer(0);
    }

    public Object getDefaultParameter() {
      return new Integer(0);
    }
  }

  /** Gives each node a 20x10 label of the SidesModel, centred on it, and returns the labels. */
  static YList sidesLabels(DefaultLayoutGraph g, Node[] v) {
    YList nodeLabels = new YList();
    for (int k = 0; k < v.length; k++) {
      NodeLabelLayoutImpl nl = new NodeLabelLayoutImpl();
      nl.setLabelModel(new SidesModel());
      nl.setModelParameter(new Integer(0));
      nl.setOrientedBox(new OrientedRectangle(0, 10, 20, 10));
      g.setLabelLayout(v[k], new NodeLabelLayout[]{nl});
      nodeLabels.add(nl);
    }
    return nodeLabels;
  }

  /**
   * Placement is recomputed from the model and the stored parameter instead of being read from the
   * oriented box, so it reflects the parameter the labeling set; any label that is not a node
   * label is cast to an edge label.
   */
  static YRectangle box(LayoutGraph g, LabelLayout l) {
    if (l instanceof NodeLabelLayout) {
      NodeLabelLayout nl = (NodeLabelLayout) l;
      return nl.getLabelModel().getLabelPlacement(l.getOrientedBox().getSize(), g.getLayout(g.getFeature(nl)),
          l.getModelParameter()).getBoundingBox();
    }
    EdgeLabelLayout el = (EdgeLabelLayout) l;
    Edge e = g.getFeature(el);
    return el.getLabelModel().getLabelPlacement(l.getOrientedBox().getSize(), g.getLayout(e), g.getLayout(e.source()),
        g.getLayout(e.target()), l.getModelParameter()).getBoundingBox();
  }

  /**
   * The comparisons are strict, so rectangles that only touch, e.g. a.x + a.width == b.x, do not
   * count as overlapping.
   */
  static boolean overlap(YRectangle a, YRectangle b) {
    return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
  }

  /** Asserts that no two of the labels overlap and that none overlaps a node. */
  static void assertFree(LayoutGraph g, YList labels) {
    for (YCursor c = labels.cursor(); c.ok(); c.next()) {
      YRectangle r = box(g, (LabelLayout) c.current());
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        assertFalse(overlap(r, g.getRectangle(nc.node())));
      }
      for (YCursor d = labels.cursor(); d.ok(); d.next()) {
        // The identity test skips the label itself, and every other pair is checked twice, once
        // from each side.
        assertTrue(d.current() == c.current() || !overlap(r, box(g, (LabelLayout) d.current())));
      }
    }
  }

  @Test
  public void labelsGoToConflictFreeCandidatesOffTheNodes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = {g.createNode(), g.createNode(), g.createNode(), g.createNode()};
    g.setLocation(v[1], 60, 0);
    g.setLocation(v[2], 0, 60);
    g.setLocation(v[3], 0, -50);
    YList nodeLabels = sidesLabels(g, v);
    YList edgeLabels = new YList();
    for (int k = 1; k < 3; k++) {
      EdgeLabelLayoutImpl el = new EdgeLabelLayoutImpl();
      el.setEdgeLabelModel(new SliderEdgeLabelModel(SliderEdgeLabelModel.CENTER_SLIDER));
      el.setModelParameter(el.getLabelModel().getDefaultParameter());
      el.setOrientedBox(new OrientedRectangle(0, 10, 20, 10));
      g.setLabelLayout(g.createEdge(v[0], v[k]), new EdgeLabelLayout[]{el});
      edgeLabels.add(el);
    }
    GreedyMISLabeling labeling = new GreedyMISLabeling();
    labeling.setRemoveNodeOverlaps(true);
    labeling.setRemoveEdgeOverlaps(true);
    // below before above before the sides: v3 takes below, so v0 (edges below and right) must go left
    labeling.setProfitModel(new ProfitModel() {
      public double getProfit(LabelCandidate c) {
        Object p = c.getParameter();
        // Edge label candidates carry non-Integer parameters and get profit 1; for node labels the
        // array is indexed by side: below 1, above 0.9, left and right 0.5, centre 0.
        return p instanceof Integer ? new double[]{0, 0.9, 1, 0.5, 0.5}[((Integer) p).intValue()] : 1;
      }
    });
    labeling.label(g, nodeLabels, edgeLabels);

    YList all = new YList(nodeLabels);
    all.addAll(edgeLabels);
    assertFree(g, all);
    assertEquals(new Integer(3), ((NodeLabelLayout) nodeLabels.first()).getModelParameter());
    for (YCursor c = nodeLabels.cursor(); c.ok(); c.next()) {
      NodeLabelLayout nl = (NodeLabelLayout) c.current();
      boolean isCandidate = false;
      YList cands = nl.getLabelModel().getLabelCandidates(nl, g.getLayout(g.getFeature(nl)));
      for (YCursor cc = cands.cursor(); cc.ok(); cc.next()) {
        // A label counts as placed on a candidate when its recomputed box equals one of the
        // candidate boxes, which rules out staying at parameter 0, since no candidate carries it.
        isCandidate |= ((LabelCandidate) cc.current()).getBoundingBox().equals(box(g, nl));
      }
      assertTrue(isCandidate);
    }
  }

  @Test
  public void strategyFourTakesTheCandidatesByDescendingProfit() {
    // v1 sits right above v0, so v0's first candidate (above) overlaps v1
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = {g.createNode(), g.createNode()};
    g.setLocation(v[1], 0, -30);
    YList nodeLabels = sidesLabels(g, v);
    GreedyMISLabeling labeling = new GreedyMISLabeling();
    labeling.setRemoveNodeOverlaps(true);
    labeling.setOptimizationStrategy(4);
    labeling.label(g, nodeLabels, new YList());

    assertFree(g, nodeLabels);
    // Parameter 2 is the candidate below v0.
    assertEquals(new Integer(2), ((NodeLabelLayout) nodeLabels.first()).getModelParameter());
  }
}
