package y.layout;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.util.Maps;

public class LabelLayoutDataRefinementTest {
  @Test
  public void atSourceLabelSlidesTowardsTheSourceWithoutTouchingIt() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    Node b = g.createNode();
    g.setLocation(b, 200, 0);
    Edge e = g.createEdge(a, b);
    EdgeLabelLayoutImpl el = new EdgeLabelLayoutImpl();
    el.setEdgeLabelModel(new SliderEdgeLabelModel(SliderEdgeLabelModel.SIDE_SLIDER));
    el.setModelParameter(el.getLabelModel().getDefaultParameter());
    el.setOrientedBox(new OrientedRectangle(0, 10, 20, 10));
    g.setLabelLayout(e, new EdgeLabelLayout[]{el});
    // at source, left of the edge
    final LabelLayoutData data = new LabelLayoutData(new OrientedRectangle(0, 0, 20, 10), (byte) 0x11);
    EdgeMap map = Maps.createHashedEdgeMap();
    map.set(e, new LabelLayoutData[]{data});
    g.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, map);

    LabelLayoutDataRefinement refinement = new LabelLayoutDataRefinement();
    refinement.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        // the core puts the label above the middle of the edge
        data.getBounds().setCenter(115, 8);
      }
    });
    refinement.doLayout(g);

    // first slider position after the one that overlaps the source node (path from x 30 to 200, 8 steps)
    assertEquals(new YPoint(30 + 170 / 8.0, 8), data.getBounds().getCenter());
  }
}
