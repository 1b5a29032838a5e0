package graph.layout.labeling;

/**
 * Flag of a label in the conflict graph: whether one of its candidates may be selected.
 */
interface Selectable {
  /** Returns whether a candidate of the label may be selected. */
  boolean isSelectable();
}
