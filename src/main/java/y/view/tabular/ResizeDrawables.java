package y.view.tabular;

/**
 * The feedback drawables of {@link TableSizeEditor}: BoundsDrawable's holder and highlight box.
 */
final class ResizeDrawables {
  private ResizeDrawables() {
  }

  /** Holds the drawable currently shown. */
  static class DrawableHolder extends BoundsDrawable.DrawableHolder {
  }

  /** Box with a line at an offset, marking a row or column being resized. */
  static class HighlightBox extends BoundsDrawable.HighlightBox {
  }
}
