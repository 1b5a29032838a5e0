package y.layout.orthogonal.b.b;

/**
 * An element of a decomposition tree.
 */
public class TreeElement {
  /**
   * Fixed at construction, so an element never moves in its tree.
   */
  private final TreeElement parent;

  /**
   * Creates an element below the given parent, null for a root.
   */
  public TreeElement(TreeElement parent) {
    this.parent = parent;
  }

  /**
   * Returns the parent element, or null for a root.
   */
  public TreeElement getParent() {
    return parent;
  }
}
