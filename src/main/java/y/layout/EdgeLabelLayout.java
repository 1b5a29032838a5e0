package y.layout;

/**
 * Layout of an edge label.
 */
public interface EdgeLabelLayout extends LabelLayout {
  /** Returns the label model that places this label. */
  EdgeLabelModel getLabelModel();

  /** Returns the preferred placement bits (LabelLayoutData convention). */
  byte getPreferredPlacement();
}
