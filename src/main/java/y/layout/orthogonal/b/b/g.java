package y.layout.orthogonal.b.b;

/**
 * An element of a decomposition tree.
 */
public class g {
  private final g parent;

  /**
   * Creates an element below the given parent, null for a root.
   */
  public g(g parent) {
    this.parent = parent;
  }

  /**
   * Returns the parent element, or null for a root.
   */
  public g d() {
    return parent;
  }
}
