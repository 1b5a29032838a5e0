package y.layout.orthogonal.b.b;

/**
 * A visitor of tree elements.
 */
public interface j {
  /**
   * Visits an element.
   */
  void b(g element);
}
