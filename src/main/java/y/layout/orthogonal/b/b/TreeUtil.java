package y.layout.orthogonal.b.b;

/**
 * Tree utilities.
 */
public class TreeUtil {
  private TreeUtil() {
  }

  /**
   * Returns the lowest common ancestor of two elements (one of them if it lies above the other), or null if
   * they are in different trees.
   */
  public static TreeElement lowestCommonAncestor(TreeElement a, TreeElement b) {
    // Lifts the deeper element to equal depth, then climbs both together; elements of different
    // trees meet at null.
    int da = depth(a);
    int db = depth(b);
    for (; da > db; da--) {
      a = a.getParent();
    }
    for (; db > da; db--) {
      b = b.getParent();
    }
    while (a != b) {
      a = a.getParent();
      b = b.getParent();
    }
    return a;
  }

  private static int depth(TreeElement e) {
    int d = 0;
    for (; e != null; e = e.getParent()) {
      d++;
    }
    return d;
  }
}
