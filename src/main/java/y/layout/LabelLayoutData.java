package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Box and preferred placement of a label as handed to layouters that place labels themselves.
 * The preferred placement uses the bits 0x01 at source, 0x02 at target, 0x04 centred,
 * 0x08 on the edge, 0x10 left of the edge, 0x20 right of the edge.
 */
public class LabelLayoutData {
  private OrientedRectangle bounds;
  private byte preferredPlacement;

  /** Creates data for the given box. */
  public LabelLayoutData(OrientedRectangle bounds) {
    this.bounds = bounds;
  }

  /** Creates data for the given box and preferred placement. */
  public LabelLayoutData(OrientedRectangle bounds, byte preferredPlacement) {
    this.bounds = bounds;
    this.preferredPlacement = preferredPlacement;
  }

  /** Returns the live box of the label. */
  public OrientedRectangle getBounds() {
    return bounds;
  }

  /** Replaces the box of the label. */
  public void setBounds(OrientedRectangle bounds) {
    this.bounds = bounds;
  }

  /** Returns the x-coordinate of the bounding box. */
  public double getX() {
    return bounds.getBoundingBox().getX();
  }

  /** Returns the y-coordinate of the bounding box. */
  public double getY() {
    return bounds.getBoundingBox().getY();
  }

  /** Returns the width of the bounding box. */
  public double getWidth() {
    return bounds.getBoundingBox().getWidth();
  }

  /** Returns the height of the bounding box. */
  public double getHeight() {
    return bounds.getBoundingBox().getHeight();
  }

  /** Moves the box so that its bounding box starts at (x, y). */
  public void setLocation(double x, double y) {
    YRectangle bb = bounds.getBoundingBox();
    YPoint c = bounds.getCenter();
    bounds.setCenter(c.x + x - bb.x, c.y + y - bb.y);
  }

  /** Returns the preferred placement bits. */
  public byte getPreferredPlacement() {
    return preferredPlacement;
  }

  /** Sets the preferred placement bits. */
  public void setPreferredPlacement(byte preferredPlacement) {
    this.preferredPlacement = preferredPlacement;
  }
}
