package y.view;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Rendering hint keys of the view.
 */
public final class YRenderingHints {
  /** Key of the {@link GraphicsContext} of the current rendering pass. */
  public static final RenderingHints.Key GRAPHICS_CONTEXT_KEY = new RenderingHints.Key(0x47c7) {
    public boolean isCompatibleValue(Object val) {
      return val == null || val instanceof GraphicsContext;
    }
  };

  private YRenderingHints() {
  }

  /** Returns whether the graphics' context says it renders for printing. */
  public static boolean isPrinting(Graphics2D g) {
    Object ctx = g.getRenderingHint(GRAPHICS_CONTEXT_KEY);
    return ctx instanceof GraphicsContext && ((GraphicsContext) ctx).isPrinting();
  }
}
