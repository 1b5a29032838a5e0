package y.io;

/**
 * Mapping of class names to the type names stored in files. Class names of this library are stored as they
 * are, so both directions return the name unchanged.
 */
public class YGFIOHandler {
  private YGFIOHandler() {
  }

  /** Returns the stored type name for a class name. */
  public static String encode(String className) {
    return className;
  }

  /** Returns the class name for a stored type name. */
  public static String decode(String typeName) {
    return typeName;
  }
}
