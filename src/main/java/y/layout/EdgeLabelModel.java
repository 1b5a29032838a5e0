package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;

/**
 * Places edge labels: maps model parameters to label boxes and back.
 */
public interface EdgeLabelModel {
  /** Returns the parameter that places a label as close as possible to the given box. */
  Object createModelParameter(OrientedRectangle labelBox, EdgeLayout edgeLayout,
      NodeLayout sourceLayout, NodeLayout targetLayout);

  /** Returns the box of a label of the given size placed by the given parameter. */
  OrientedRectangle getLabelPlacement(YDimension labelSize, EdgeLayout edgeLayout,
      NodeLayout sourceLayout, NodeLayout targetLayout, Object parameter);

  /** Returns the list of {@link LabelCandidate}s for the label. */
  YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edgeLayout,
      NodeLayout sourceLayout, NodeLayout targetLayout);

  /** Returns the default parameter. */
  Object getDefaultParameter();
}
