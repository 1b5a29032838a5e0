package y.view.hierarchy;

import y.geom.YInsets;
import y.view.NodeRealizer;
import y.view.ShapeNodeRealizer;

/**
 * A shape realizer for group nodes: it keeps the open/closed state, the insets between its border and its
 * children, and whether its bounds follow its children.
 */
public class GroupNodeRealizer extends ShapeNodeRealizer implements AutoBoundsFeature {
  private boolean groupClosed;
  private boolean autoBoundsEnabled = true;
  private YInsets borderInsets = new YInsets(15, 15, 15, 15);

  /** Creates an open group realizer. */
  public GroupNodeRealizer() {
  }

  /** Creates a realizer configured like the given one (the group state too, if it is a group realizer). */
  public GroupNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof GroupNodeRealizer) {
      GroupNodeRealizer g = (GroupNodeRealizer) r;
      groupClosed = g.groupClosed;
      autoBoundsEnabled = g.autoBoundsEnabled;
      borderInsets = g.borderInsets;
    }
  }

  /** Returns a group realizer configured like the given one. */
  public NodeRealizer createCopy(NodeRealizer r) {
    return new GroupNodeRealizer(r);
  }

  /** Returns whether the group is closed. */
  public boolean isGroupClosed() {
    return groupClosed;
  }

  /** Sets whether the group is closed. */
  public void setGroupClosed(boolean closed) {
    groupClosed = closed;
  }

  /** Returns whether the bounds follow the children. */
  public boolean isAutoBoundsEnabled() {
    return autoBoundsEnabled;
  }

  /** Sets whether the bounds follow the children. */
  public void setAutoBoundsEnabled(boolean enabled) {
    autoBoundsEnabled = enabled;
  }

  /** Returns the insets between the border and the children. */
  public YInsets getBorderInsets() {
    return borderInsets;
  }

  /** Sets the insets between the border and the children. */
  public void setBorderInsets(YInsets insets) {
    borderInsets = insets;
  }
}
