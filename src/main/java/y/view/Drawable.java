package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Something that paints itself into a view, in world coordinates.
 */
public interface Drawable {
  /** Paints this drawable. */
  void paint(Graphics2D g);

  /** Returns the world bounds of what this drawable paints. */
  Rectangle getBounds();
}
