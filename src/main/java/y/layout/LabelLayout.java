package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * Layout of a label: its box and the parameter of its label model.
 */
public interface LabelLayout {
  /** Returns the oriented box of the label. */
  OrientedRectangle getOrientedBox();

  /** Returns the bounding box of the label. */
  YRectangle getBox();

  /** Returns the label model parameter. */
  Object getModelParameter();

  /** Sets the label model parameter. */
  void setModelParameter(Object parameter);
}
