package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;

/**
 * A candidate position of an edge label.
 */
public class EdgeLabelCandidate extends LabelCandidate {
  /** Creates a candidate with the given box and model parameter. */
  public EdgeLabelCandidate(OrientedRectangle box, Object parameter, EdgeLabelLayout owner, boolean internal) {
    super(box, parameter, owner, internal);
  }

  /** Creates an axis-parallel candidate with the given upper-left corner and size. */
  public EdgeLabelCandidate(YPoint location, YDimension size, Object parameter, EdgeLabelLayout owner, boolean internal) {
    super(location, size, parameter, owner, internal);
  }
}
