package y.io.graphml.output;

/**
 * Where an output handler's data are written inside their element: before or after its children.
 */
public final class WritePrecedence {
  /** Data written before the element's children. */
  public static final WritePrecedence DEFAULT = new WritePrecedence();
  /** Data written after the element's children. */
  public static final WritePrecedence AFTER_CHILDREN = new WritePrecedence();

  private WritePrecedence() {
  }
}
