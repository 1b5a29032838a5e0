package y.layout.orthogonal.b.b;

import y.layout.orthogonal.b.c.f;

/**
 * Visits tree elements.
 */
public class n {
  private n() {
  }

  /**
   * Hands every block of the walk to the visitor, in walk order.
   */
  public static void c(j visitor, f walk) {
    for (g e = walk.d(); e != null; e = walk.d()) {
      visitor.b(e);
    }
  }
}
