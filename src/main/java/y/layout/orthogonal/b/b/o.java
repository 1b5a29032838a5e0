package y.layout.orthogonal.b.b;

/**
 * Tree utilities.
 */
public class o {
  private o() {
  }

  /**
   * Returns the lowest common ancestor of two elements (one of them if it lies above the other), or null if
   * they are in different trees.
   */
  public static g e(g a, g b) {
    int da = depth(a);
    int db = depth(b);
    for (; da > db; da--) {
      a = a.d();
    }
    for (; db > da; db--) {
      b = b.d();
    }
    while (a != b) {
      a = a.d();
      b = b.d();
    }
    return a;
  }

  private static int depth(g e) {
    int d = 0;
    for (; e != null; e = e.d()) {
      d++;
    }
    return d;
  }
}
