package y.layout.orthogonal.b.b;

import y.layout.orthogonal.b.c.BlockWalk;

/**
 * Visits tree elements.
 */
public class Traversal {
  private Traversal() {
  }

  /**
   * Hands every block of the walk to the visitor, in walk order.
   */
  public static void visitAll(ElementVisitor visitor, BlockWalk walk) {
    // Stops at the first null the walk returns.
    for (TreeElement e = walk.next(); e != null; e = walk.next()) {
      visitor.visit(e);
    }
  }
}
