package y.view;

import java.awt.Graphics2D;

/**
 * Paints a Graph2D through its realizers, in world coordinates.
 */
public interface Graph2DRenderer {
  /** Paints the graph. */
  void paint(Graphics2D g, Graph2D graph);
}
