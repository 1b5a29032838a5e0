package y.base;

/**
 * Thrown when a graph does not have the structure an algorithm requires.
 */
public class WrongGraphStructure extends RuntimeException {
  /** Creates the exception with a message. */
  public WrongGraphStructure(String msg) {
    // Unchecked, so algorithms may throw it without declaring it.
    super(msg);
  }
}
