package y.layout.orthogonal.b.b;

import y.layout.orthogonal.b.c.f;

/**
 * Visits tree elements.
 */
public class Traversal {
  private Traversal() {
  }

  /**
   * Hands every block of the walk to the visitor, in walk order.
   */
  public static void visitAll(ElementVisitor visitor, f walk) {
    for (TreeElement e = walk.d(); e != null; e = walk.d()) {
      visitor.visit(e);
    }
  }
}
