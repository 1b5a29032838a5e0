package y.layout.orthogonal.b.b;

import y.base.Node;

/**
 * A tree element that hangs from its parent by a cut vertex.
 */
public class CutVertexElement extends TreeElement {
  /**
   * Node shared with the parent; null for a root.
   */
  private final Node cut;

  /**
   * Creates an element below the given parent, attached to it at the cut vertex.
   */
  public CutVertexElement(TreeElement parent, Node cut) {
    super(parent);
    this.cut = cut;
  }

  /**
   * Returns the cut vertex shared with the parent, null for a root.
   */
  public Node getCutVertex() {
    return cut;
  }
}
