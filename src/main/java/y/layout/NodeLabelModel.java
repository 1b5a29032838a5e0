package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;

/**
 * Places node labels: maps model parameters to label boxes and back.
 */
public interface NodeLabelModel {
  /** Returns the parameter that places a label as close as possible to the given box. */
  Object createModelParameter(OrientedRectangle labelBox, NodeLayout nodeLayout);

  /** Returns the box of a label of the given size placed by the given parameter. */
  OrientedRectangle getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout, Object parameter);

  /** Returns the list of {@link LabelCandidate}s for the label. */
  YList getLabelCandidates(NodeLabelLayout label, NodeLayout nodeLayout);

  /** Returns the default parameter. */
  Object getDefaultParameter();
}
