package graph.layout.labeling;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.FreeEdgeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.LabelLayout;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelLayoutImpl;

public class LabelPlacerTest {
  @Test
  public void freeLabelsAreMovedOffNodesSegmentsAndEachOther() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    Node b = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 86, 50);
    Edge e = g.createEdge(a, b);
    YList nodeLabels = new YList();
    Node[] owners = {a, b};
    // The second box spans x 70..90, y 35..45. The edge passes y ≈ 40.7 at x = 70, so this label
    // starts on the edge.
    OrientedRectangle[] starts = {new OrientedRectangle(0, 20, 20, 10), new OrientedRectangle(70, 45, 20, 10)};
    for (int k = 0; k < 2; k++) {
      NodeLabelLayoutImpl nl = new NodeLabelLayoutImpl();
      nl.setLabelModel(new FreeNodeLabelModel());
      nl.setModelParameter(nl.getLabelModel().createModelParameter(starts[k], g.getLayout(owners[k])));
      nl.setOrientedBox(starts[k]);
      g.setLabelLayout(owners[k], new NodeLabelLayout[]{nl});
      nodeLabels.add(nl);
    }
    EdgeLabelLayoutImpl el = new EdgeLabelLayoutImpl();
    el.setEdgeLabelModel(new FreeEdgeLabelModel());
    OrientedRectangle eb = new OrientedRectangle(0, 0, 20, 10);
    // At x = 34.4 the edge is at y = 34.4 * 50 / 86 = 20, so this label starts centred on the
    // edge.
    eb.setCenter(34.4, 20);
    el.setModelParameter(el.getLabelModel().createModelParameter(eb, g.getLayout(e), g.getLayout(a), g.getLayout(b)));
    el.setOrientedBox(eb);
    g.setLabelLayout(e, new EdgeLabelLayout[]{el});
    YList edgeLabels = new YList();
    edgeLabels.add(el);

    // The checks below hold whichever step placed each label.
    new GreedyMISLabeling().label(g, nodeLabels, edgeLabels);

    YList all = new YList(nodeLabels);
    all.addAll(edgeLabels);
    GreedyMISLabelingTest.assertFree(g, all);
    // The straight edge between the two node centres.
    LineSegment segment = new LineSegment(new YPoint(0, 0), new YPoint(86, 50));
    for (YCursor c = all.cursor(); c.ok(); c.next()) {
      assertFalse(segment.intersects(GreedyMISLabelingTest.box(g, (LabelLayout) c.current())));
    }
  }

  /**
   * Lets the placer move a free 40x14 label centred at (x, y) of a 40x30 node at the origin, among 40x30 nodes
   * centred at the given points (with an edge to the first one if asked), and asserts that it ends free of nodes
   * and edges and not farther than 45 from its node's centre. (Through {@code label(..)} such a label would
   * first go to a candidate of y.layout.labeling.LabelCandidateFactory and mostly not reach the placer.)
   */
  private static void assertPlacedFreeNearItsNode(double x, double y, boolean edge, double[] centers) {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node v = g.createNode();
    // Node v spans x -20..20, y -15..15.
    g.setSize(v, 40, 30);
    g.setCenter(v, 0, 0);
    // centers holds x, y pairs; an edge goes only to the first node.
    for (int k = 0; k < centers.length; k += 2) {
      Node w = g.createNode();
      g.setSize(w, 40, 30);
      g.setCenter(w, centers[k], centers[k + 1]);
      if (edge && k == 0) {
        g.createEdge(v, w);
      }
    }
    NodeLabelLayoutImpl nl = new NodeLabelLayoutImpl();
    nl.setLabelModel(new FreeNodeLabelModel());
    OrientedRectangle start = new OrientedRectangle(0, 0, 40, 14);
    start.setCenter(x, y);
    nl.setModelParameter(nl.getLabelModel().createModelParameter(start, g.getLayout(v)));
    nl.setOrientedBox(start);
    g.setLabelLayout(v, new NodeLabelLayout[]{nl});
    // Calls the placer directly, without going through candidates.
    new LabelPlacer().placeLabels(g);

    YList labels = new YList();
    labels.add(nl);
    GreedyMISLabelingTest.assertFree(g, labels);
    YRectangle r = GreedyMISLabelingTest.box(g, nl);
    if (edge) {
      assertFalse(new LineSegment(g.getCenter(v), new YPoint(centers[0], centers[1])).intersects(r));
    }
    // Distance of the label's centre from v's centre at the origin.
    assertTrue(Math.hypot(r.x + r.width / 2, r.y + r.height / 2) <= 45);
  }

  @Test
  public void labelOnTheEdgeAboveItsNodeGoesLeftWhenTheRightIsBlocked() {
    // the search region reached 60 to the right of the label's centre but only 20 to the left
    assertPlacedFreeNearItsNode(0, -40, true, new double[]{0, -150, 35, -40});
  }

  @Test
  public void labelOverlappingANeighbourByOnePixelIsMoved() {
    // re-centring the grid moves the label a cell; the free spot found there was reported as "not moved"
    assertPlacedFreeNearItsNode(-15, -35, false, new double[]{-54, -35});
  }

  @Test
  public void labelWithoutFreeSpotTakesTheBestShiftLeftOrUp() {
    // no free spot within the search radius: the fewest-overlap shift is to the left
    assertPlacedFreeNearItsNode(30, 40, false, new double[]{40, 45, 75, 40});
  }
}
