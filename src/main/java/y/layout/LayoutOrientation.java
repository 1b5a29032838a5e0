package y.layout;

/**
 * Orientation constants for layouters: the direction the main flow of a layout points to.
 */
public interface LayoutOrientation {
  /** Flow from top to bottom. */
  byte TOP_TO_BOTTOM = 0;
  /** Flow from left to right. */
  byte LEFT_TO_RIGHT = 1;
  /** Flow from bottom to top. */
  byte BOTTOM_TO_TOP = 2;
  /** Flow from right to left. */
  byte RIGHT_TO_LEFT = 3;
}
