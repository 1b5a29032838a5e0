/*
 * Checks that the translator hands edge and node labels to the core layouter as LabelLayoutData
 * arrays under the label layout keys. It also checks that the boxes the core sets become new model
 * parameters of the original labels. The anonymous core records what it was handed and moves both
 * labels. A second run, with a core that does nothing, checks that the written-back parameters
 * reproduce the same places.
 */
package y.layout;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.OrientedRectangle;
import y.geom.YPoint;

public class LabelLayoutTranslatorTest {
  @Test
  public void labelsGoToCoreAsDataAndComeBackThroughTheirModels() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node a = g.createNode();
    Node b = g.createNode();
    g.setLocation(b, 200, 0);
    final Edge e = g.createEdge(a, b);
    EdgeLabelLayoutImpl el = new EdgeLabelLayoutImpl();
    SliderEdgeLabelModel slider = new SliderEdgeLabelModel(SliderEdgeLabelModel.CENTER_SLIDER);
    el.setEdgeLabelModel(slider);
    el.setModelParameter(slider.getDefaultParameter());
    el.setOrientedBox(new OrientedRectangle(0, 0, 20, 10, 1, 0));
    el.setPreferredPlacement((byte) 0x04);
    g.setLabelLayout(e, new EdgeLabelLayout[]{el});
    NodeLabelLayoutImpl nl = new NodeLabelLayoutImpl();
    nl.setLabelModel(new FreeNodeLabelModel());
    nl.setModelParameter(nl.getLabelModel().createModelParameter(new OrientedRectangle(0, -5, 20, 5), g.getLayout(a)));
    nl.setOrientedBox(new OrientedRectangle(0, -5, 20, 5));
    g.setLabelLayout(a, new NodeLabelLayout[]{nl});

    // Written from inside the anonymous core, which can only reach final locals; slot 0 takes the
    // box the core saw, slot 1 its preferred placement.
    final Object[] seen = new Object[2];
    LabelLayoutTranslator translator = new LabelLayoutTranslator();
    // Node labels are only translated and written back when both switches are on; edge labels need
    // no switch here.
    translator.setTranslateNodeLabelsEnabled(true);
    translator.setWriteBackNodeLabelsEnabled(true);
    translator.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        // The data arrays are looked up by the original edge and node, so the core works on the
        // graph passed to the translator.
        LabelLayoutData ed = ((LabelLayoutData[]) graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY).get(e))[0];
        LabelLayoutData nd = ((LabelLayoutData[]) graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY).get(a))[0];
        seen[0] = ed.getBounds();
        seen[1] = new Byte(ed.getPreferredPlacement());
        OrientedRectangle eb = new OrientedRectangle(0, 0, 20, 10);
        eb.setCenter(60, 15);
        ed.setBounds(eb);
        nd.setBounds(new OrientedRectangle(30, 30, 20, 5));
      }
    });
    translator.doLayout(g);

    OrientedRectangle handed = (OrientedRectangle) seen[0];
    // The core sees the slider's placement for the default parameter, centred at (115, 15) with up
    // y -1, not the oriented box set on the label earlier.
    assertEquals(new YPoint(115, 15), handed.getCenter());
    assertEquals(-1, handed.getUpY(), 0);
    assertEquals(new Byte((byte) 0x04), seen[1]);
    // Evaluating the slider with the stored parameter shows that the new centre (60, 15) was
    // written back as a model parameter, not only as a box.
    OrientedRectangle edgeBox = slider.getLabelPlacement(el.getOrientedBox().getSize(), g.getLayout(e),
        g.getLayout(a), g.getLayout(b), el.getModelParameter());
    assertEquals(new YPoint(60, 15), edgeBox.getCenter());
    assertEquals(new OrientedRectangle(30, 30, 20, 5), nl.getLabelModel().getLabelPlacement(
        nl.getOrientedBox().getSize(), g.getLayout(a), nl.getModelParameter()));
    // The edge label data provider is gone again once the translator finishes.
    assertNull(g.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY));

    // labels the core leaves alone keep their places
    translator.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
      }
    });
    // With a core that moves nothing, the current places are handed over and written back
    // unchanged.
    translator.doLayout(g);
    assertEquals(new YPoint(60, 15), slider.getLabelPlacement(el.getOrientedBox().getSize(), g.getLayout(e),
        g.getLayout(a), g.getLayout(b), el.getModelParameter()).getCenter());
    assertEquals(new OrientedRectangle(30, 30, 20, 5), nl.getLabelModel().getLabelPlacement(
        nl.getOrientedBox().getSize(), g.getLayout(a), nl.getModelParameter()));
  }
}
