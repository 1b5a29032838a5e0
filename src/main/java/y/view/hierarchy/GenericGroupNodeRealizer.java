package y.view.hierarchy;

import y.geom.YInsets;
import y.view.GenericNodeRealizer;
import y.view.NodeRealizer;

/**
 * A generic node realizer for group nodes: besides the configuration it keeps the open/closed state, the
 * size of the closed group, the border and minimal insets around the children, and whether the group resizes
 * itself to its children.
 */
public class GenericGroupNodeRealizer extends GenericNodeRealizer {
  private boolean autoResize;
  private boolean groupClosed;
  private double closedWidth = 80;
  private double closedHeight = 40;
  private YInsets borderInsets = new YInsets(15, 15, 15, 15);
  private YInsets minimalInsets = new YInsets(0, 0, 0, 0);

  /** Creates an open group realizer. */
  public GenericGroupNodeRealizer() {
  }

  /** Creates a realizer configured like the given one (the group state too, if it is a group realizer). */
  public GenericGroupNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof GenericGroupNodeRealizer) {
      GenericGroupNodeRealizer g = (GenericGroupNodeRealizer) r;
      autoResize = g.autoResize;
      groupClosed = g.groupClosed;
      closedWidth = g.closedWidth;
      closedHeight = g.closedHeight;
      borderInsets = g.borderInsets;
      minimalInsets = g.minimalInsets;
    }
  }

  /** Returns a group realizer configured like the given one. */
  public NodeRealizer createCopy(NodeRealizer r) {
    return new GenericGroupNodeRealizer(r);
  }

  /** Returns whether the group resizes itself to its children. */
  public boolean isAutoResize() {
    return autoResize;
  }

  /** Sets whether the group resizes itself to its children. */
  public void setAutoResize(boolean autoResize) {
    this.autoResize = autoResize;
  }

  /** Returns whether the group is closed. */
  public boolean isGroupClosed() {
    return groupClosed;
  }

  /** Sets whether the group is closed. */
  public void setGroupClosed(boolean closed) {
    groupClosed = closed;
  }

  /** Returns the width of the closed group. */
  public double getClosedWidth() {
    return closedWidth;
  }

  /** Sets the width of the closed group. */
  public void setClosedWidth(double width) {
    closedWidth = width;
  }

  /** Returns the height of the closed group. */
  public double getClosedHeight() {
    return closedHeight;
  }

  /** Sets the height of the closed group. */
  public void setClosedHeight(double height) {
    closedHeight = height;
  }

  /** Returns the insets between the border and the children. */
  public YInsets getBorderInsets() {
    return borderInsets;
  }

  /** Sets the insets between the border and the children. */
  public void setBorderInsets(YInsets insets) {
    borderInsets = insets;
  }

  /** Returns the insets the group keeps at least around its children. */
  public YInsets getMinimalInsets() {
    return minimalInsets;
  }

  /** Sets the insets the group keeps at least around its children. */
  public void setMinimalInsets(YInsets insets) {
    minimalInsets = insets;
  }
}
