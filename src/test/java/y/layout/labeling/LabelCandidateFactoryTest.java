/*
 * Checks the label candidates generated for free node and edge label models, and checks that a
 * greedy labeling places labels on such candidates. The first test inspects the candidate sets
 * directly. The second lets GreedyMISLabeling choose positions with overlap removal. It then
 * confirms that each chosen box is one of the factory's candidates and keeps clear of both nodes,
 * of the other label and of the edge's straight path.
 */
package y.layout.labeling;

import static org.junit.Assert.*;

import org.junit.Test;

import graph.layout.labeling.GreedyMISLabeling;
import y.base.Edge;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.FreeEdgeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.LabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelLayoutImpl;

public class LabelCandidateFactoryTest {
  @Test
  public void candidatesSurroundTheNodeAndRunBesideTheEdgeOnThePreferredSide() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    Node w = g.createNode();
    // w is moved 200 to the right of a, so the edge runs in the +x direction.
    g.setLocation(w, 200, 0);
    Edge e = g.createEdge(a, w);
    NodeLabelLayoutImpl nl = new NodeLabelLayoutImpl();
    nl.setLabelModel(new FreeNodeLabelModel());
    // A 20 by 10 label; the free model lets the candidates be generated around the owner.
    nl.setOrientedBox(new OrientedRectangle(0, 10, 20, 10));
    g.setLabelLayout(a, new NodeLabelLayout[]{nl});
    EdgeLabelLayoutImpl el = new EdgeLabelLayoutImpl();
    el.setEdgeLabelModel(new FreeEdgeLabelModel());
    el.setOrientedBox(new OrientedRectangle(0, 10, 20, 10));
    el.setPreferredPlacement((byte) 0x10);
    g.setLabelLayout(e, new EdgeLabelLayout[]{el});

    YList nodeCandidates = LabelCandidateFactory.createCandidates(nl, g);
    // There are 12 node candidates, and each lies exactly 4 units from the node's rectangle.
    assertEquals(12, nodeCandidates.size());
    for (YCursor it = nodeCandidates.cursor(); it.ok(); it.next()) {
      LabelCandidate cand = (LabelCandidate) it.current();
      assertEquals(4, RectangleDistance.distance(g.getRectangle(a), cand.getBoundingBox()), 1e-9);
      // The model must reproduce each candidate's box from that candidate's parameter, so applying
      // the parameter places the label exactly there.
      assertEquals(cand.getBox(), nl.getLabelModel().getLabelPlacement(cand.getBox().getSize(), g.getLayout(a),
          cand.getModelParameter()));
    }

    // left of the edge running in +x is above it: two rows, 2 and 41 units off, 8 samples each
    YList edgeCandidates = LabelCandidateFactory.createCandidates(el, g);
    assertEquals(16, edgeCandidates.size());
    for (YCursor it = edgeCandidates.cursor(); it.ok(); it.next()) {
      YRectangle r = ((LabelCandidate) it.current()).getBoundingBox();
      // A candidate's bottom lies at y 13 or y -26, one value for each of the two rows.
      assertTrue(r.y + r.height == 13 || r.y + r.height == -26);
      // Every candidate lies strictly between x 30 and x 200.
      assertTrue(r.x > 30 && r.x + r.width < 200);
    }
  }

  /** Returns whether the label's placed box is the box of one of the candidates. */
  private static boolean onCandidate(YRectangle placed, YList candidates) {
    // Boxes are compared with equals, so a placed box counts only when it matches a candidate
    // exactly.
    for (YCursor it = candidates.cursor(); it.ok(); it.next()) {
      if (((LabelCandidate) it.current()).getBoundingBox().equals(placed)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void freeLabelsStartingOnANodeAreLabeledOnTheseCandidates() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    Node w = g.createNode();
    g.setLocation(w, 200, 0);
    Edge e = g.createEdge(a, w);
    // Both labels start at the same box onA, so they overlap each other before labeling.
    OrientedRectangle onA = new OrientedRectangle(5, 20, 20, 10);
    NodeLabelLayoutImpl nl = new NodeLabelLayoutImpl();
    nl.setLabelModel(new FreeNodeLabelModel());
    // The parameter is derived from onA, so the stored parameter and the box agree before
    // labeling.
    nl.setModelParameter(nl.getLabelModel().createModelParameter(onA, g.getLayout(a)));
    nl.setOrientedBox(onA);
    g.setLabelLayout(a, new NodeLabelLayout[]{nl});
    EdgeLabelLayoutImpl el = new EdgeLabelLayoutImpl();
    el.setEdgeLabelModel(new FreeEdgeLabelModel());
    el.setModelParameter(el.getLabelModel().createModelParameter(onA, g.getLayout(e), g.getLayout(a), g.getLayout(w)));
    el.setOrientedBox(onA);
    g.setLabelLayout(e, new EdgeLabelLayout[]{el});
    YList nodeLabels = new YList();
    nodeLabels.add(nl);
    YList edgeLabels = new YList();
    edgeLabels.add(el);
    GreedyMISLabeling labeling = new GreedyMISLabeling();
    // The distance and intersection checks below rely on overlaps with nodes and with edges being
    // removed.
    labeling.setRemoveNodeOverlaps(true);
    labeling.setRemoveEdgeOverlaps(true);
    labeling.label(g, nodeLabels, edgeLabels);

    // The placed box is recomputed from the model parameter that the labeling stored.
    YRectangle nb = nl.getLabelModel().getLabelPlacement(onA.getSize(), g.getLayout(a), nl.getModelParameter())
        .getBoundingBox();
    YRectangle eb = el.getLabelModel().getLabelPlacement(onA.getSize(), g.getLayout(e), g.getLayout(a), g.getLayout(w),
        el.getModelParameter()).getBoundingBox();
    assertTrue(onCandidate(nb, LabelCandidateFactory.createCandidates(nl, g)));
    assertTrue(onCandidate(eb, LabelCandidateFactory.createCandidates(el, g)));
    YRectangle[] nodes = {g.getRectangle(a), g.getRectangle(w)};
    for (int k = 0; k < 2; k++) {
      // A distance above 0 means a label box neither overlaps nor touches the node.
      assertTrue(RectangleDistance.distance(nodes[k], nb) > 0 && RectangleDistance.distance(nodes[k], eb) > 0);
    }
    assertTrue(RectangleDistance.distance(nb, eb) > 0);
    // The edge has no bends, so its path is the straight segment between the node centres.
    LineSegment path = new LineSegment(g.getCenter(a), g.getCenter(w));
    assertFalse(path.intersects(nb) || path.intersects(eb));
  }
}
