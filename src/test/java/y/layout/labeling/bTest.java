package y.layout.labeling;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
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

public class bTest {
  @Test
  public void candidatesSurroundTheNodeAndRunBesideTheEdgeOnThePreferredSide() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    Node w = g.createNode();
    g.setLocation(w, 200, 0);
    Edge e = g.createEdge(a, w);
    NodeLabelLayoutImpl nl = new NodeLabelLayoutImpl();
    nl.setLabelModel(new FreeNodeLabelModel());
    nl.setOrientedBox(new OrientedRectangle(0, 10, 20, 10));
    g.setLabelLayout(a, new NodeLabelLayout[]{nl});
    EdgeLabelLayoutImpl el = new EdgeLabelLayoutImpl();
    el.setEdgeLabelModel(new FreeEdgeLabelModel());
    el.setOrientedBox(new OrientedRectangle(0, 10, 20, 10));
    el.setPreferredPlacement((byte) 0x10);
    g.setLabelLayout(e, new EdgeLabelLayout[]{el});

    YList nodeCandidates = b.b(nl, g);
    assertEquals(12, nodeCandidates.size());
    for (YCursor it = nodeCandidates.cursor(); it.ok(); it.next()) {
      LabelCandidate cand = (LabelCandidate) it.current();
      assertEquals(4, c.b(g.getRectangle(a), cand.getBoundingBox()), 1e-9);
      assertEquals(cand.getBox(), nl.getLabelModel().getLabelPlacement(cand.getBox().getSize(), g.getLayout(a),
          cand.getModelParameter()));
    }

    // left of the edge running in +x is above it: two rows, 2 and 41 units off, 8 samples each
    YList edgeCandidates = b.b(el, g);
    assertEquals(16, edgeCandidates.size());
    for (YCursor it = edgeCandidates.cursor(); it.ok(); it.next()) {
      YRectangle r = ((LabelCandidate) it.current()).getBoundingBox();
      assertTrue(r.y + r.height == 13 || r.y + r.height == -26);
      assertTrue(r.x > 30 && r.x + r.width < 200);
    }
  }
}
