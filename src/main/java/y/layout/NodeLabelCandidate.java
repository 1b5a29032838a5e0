package y.layout;

import y.geom.OrientedRectangle;

/**
 * A candidate position of a node label.
 */
public class NodeLabelCandidate extends LabelCandidate {
  /** Creates a candidate with the given box and model parameter. */
  public NodeLabelCandidate(OrientedRectangle box, Object parameter, NodeLabelLayout owner, boolean internal) {
    super(box, parameter, owner, internal);
  }
}
