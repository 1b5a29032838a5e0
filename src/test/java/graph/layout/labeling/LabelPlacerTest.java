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
    eb.setCenter(34.4, 20);
    el.setModelParameter(el.getLabelModel().createModelParameter(eb, g.getLayout(e), g.getLayout(a), g.getLayout(b)));
    el.setOrientedBox(eb);
    g.setLabelLayout(e, new EdgeLabelLayout[]{el});
    YList edgeLabels = new YList();
    edgeLabels.add(el);

    new GreedyMISLabeling().label(g, nodeLabels, edgeLabels);

    YList all = new YList(nodeLabels);
    all.addAll(edgeLabels);
    GreedyMISLabelingTest.assertFree(g, all);
    LineSegment segment = new LineSegment(new YPoint(0, 0), new YPoint(86, 50));
    for (YCursor c = all.cursor(); c.ok(); c.next()) {
      assertFalse(segment.intersects(GreedyMISLabelingTest.box(g, (LabelLayout) c.current())));
    }
  }
}
