package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * Default edge label layout: stores model, parameter, preferred placement and box.
 */
public class EdgeLabelLayoutImpl implements EdgeLabelLayout {
  private EdgeLabelModel model;
  private Object parameter;
  private OrientedRectangle box;
  private byte preferredPlacement;

  /** Creates a label layout without model and box. */
  public EdgeLabelLayoutImpl() {
  }

  /** Returns the label model. */
  public EdgeLabelModel getLabelModel() {
    return model;
  }

  /** Sets the label model. */
  public void setEdgeLabelModel(EdgeLabelModel model) {
    this.model = model;
  }

  /** Returns the model parameter. */
  public Object getModelParameter() {
    return parameter;
  }

  /** Sets the model parameter. */
  public void setModelParameter(Object parameter) {
    this.parameter = parameter;
  }

  /** Returns the preferred placement bits. */
  public byte getPreferredPlacement() {
    return preferredPlacement;
  }

  /** Sets the preferred placement bits. */
  public void setPreferredPlacement(byte preferredPlacement) {
    this.preferredPlacement = preferredPlacement;
  }

  /** Returns the oriented box. */
  public OrientedRectangle getOrientedBox() {
    return box;
  }

  /** Sets the oriented box. */
  public void setOrientedBox(OrientedRectangle box) {
    this.box = box;
  }

  /** Returns the bounding box of the oriented box. */
  public YRectangle getBox() {
    return box.getBoundingBox();
  }
}
