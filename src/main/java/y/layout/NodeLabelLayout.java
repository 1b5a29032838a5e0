package y.layout;

/**
 * Layout of a node label.
 */
public interface NodeLabelLayout extends LabelLayout {
  /** Returns the label model that places this label. */
  NodeLabelModel getLabelModel();
}
