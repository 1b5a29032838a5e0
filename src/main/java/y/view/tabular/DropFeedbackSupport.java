package y.view.tabular;

/**
 * The feedback drawables of the drop target listeners: BoundsDrawable's holder and inset icon.
 */
final class DropFeedbackSupport {
  private DropFeedbackSupport() {
  }

  /** Holds the drawable currently shown. */
  static class DropFeedbackHolder extends BoundsDrawable.DrawableHolder {
  }

  /** Box with its insets, marking where a new row or column would go. */
  static class DropFeedbackDrawable extends BoundsDrawable.InsetIcon {
  }
}
