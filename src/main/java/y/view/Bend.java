package y.view;

import y.base.Edge;

/**
 * A bend of an edge: a point of its path, owned by its edge realizer.
 */
public class Bend {
  private final EdgeRealizer realizer;
  private double x;
  private double y;
  private boolean selected;

  Bend(EdgeRealizer realizer, double x, double y) {
    this.realizer = realizer;
    this.x = x;
    this.y = y;
  }

  /** Returns the x-coordinate. */
  public double getX() {
    return x;
  }

  /** Returns the y-coordinate. */
  public double getY() {
    return y;
  }

  /** Moves the bend to (x, y). */
  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /** Returns the realizer that owns the bend. */
  public EdgeRealizer getRealizer() {
    return realizer;
  }

  /** Returns the edge of the owning realizer, or null. */
  public Edge getEdge() {
    return realizer.getEdge();
  }

  /** Returns whether the bend is selected. */
  public boolean isSelected() {
    return selected;
  }

  /** Sets the selection state; {@link Graph2D#setSelected(Bend, boolean)} also tells the listeners. */
  public void setSelected(boolean selected) {
    this.selected = selected;
  }
}
