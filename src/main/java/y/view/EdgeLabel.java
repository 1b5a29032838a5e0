package y.view;

import y.base.Edge;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.SliderEdgeLabelModel;

/**
 * A label of an edge, placed by an edge label model along its realizer's path. The default model centres the
 * label on the path, half way along.
 */
public class EdgeLabel extends YLabel implements EdgeLabelLayout {
  private static final EdgeLabelModel CENTER = new SliderEdgeLabelModel(SliderEdgeLabelModel.CENTER_SLIDER);

  private EdgeLabelModel model = CENTER;
  private EdgeRealizer realizer;

  /** Creates an empty label in the middle of its edge. */
  public EdgeLabel() {
    setModelParameter(CENTER.getDefaultParameter());
  }

  EdgeLabel(EdgeLabel l) {
    super(l);
    model = l.model;
  }

  /** Returns the label model. */
  public EdgeLabelModel getLabelModel() {
    return model;
  }

  /** Sets the label model; the label takes the model's default parameter. */
  public void setLabelModel(EdgeLabelModel model) {
    this.model = model;
    setModelParameter(model.getDefaultParameter());
  }

  /** Returns 0: no preferred placement. */
  public byte getPreferredPlacement() {
    return 0;
  }

  /** Returns the realizer this label belongs to, or null. */
  public EdgeRealizer getRealizer() {
    return realizer;
  }

  void setRealizer(EdgeRealizer realizer) {
    this.realizer = realizer;
  }

  /** Returns the edge this label belongs to, or null. */
  public Edge getEdge() {
    return realizer == null ? null : realizer.getEdge();
  }

  /** Returns the box the model gives this label on its realizer's path (the realizer must be bound to an edge). */
  public OrientedRectangle getOrientedBox() {
    return model.getLabelPlacement(new YDimension(getWidth(), getHeight()), realizer,
        realizer.getSourceRealizer(), realizer.getTargetRealizer(), getModelParameter());
  }
}
