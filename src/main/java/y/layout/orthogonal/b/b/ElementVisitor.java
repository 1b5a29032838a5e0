package y.layout.orthogonal.b.b;

/**
 * A visitor of tree elements.
 */
public interface ElementVisitor {
  /**
   * Visits an element.
   */
  void visit(TreeElement element);
}
