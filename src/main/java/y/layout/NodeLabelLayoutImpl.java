package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * Default node label layout: stores model, parameter and box.
 */
public class NodeLabelLayoutImpl implements NodeLabelLayout {
  private NodeLabelModel model;
  private Object parameter;
  private OrientedRectangle box;

  /** Creates a label layout without model and box. */
  public NodeLabelLayoutImpl() {
  }

  /** Returns the label model. */
  public NodeLabelModel getLabelModel() {
    return model;
  }

  /** Sets the label model. */
  public void setLabelModel(NodeLabelModel model) {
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
