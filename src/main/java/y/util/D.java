package y.util;

/**
 * Debug output to standard error.
 */
public class D {
  /** Messages with a level above this threshold (system property <code>y.debug</code>, default 1) are dropped. */
  private static final int LEVEL = Integer.getInteger("y.debug", 1).intValue();

  private D() {
  }

  /**
   * Prints a debug message.
   */
  public static void bug(String msg) {
    System.err.println(msg);
  }

  /**
   * Prints a debug message if its level does not exceed the debug threshold.
   */
  public static void bug(int level, String msg) {
    if (level <= LEVEL) {
      bug(msg);
    }
  }
}
