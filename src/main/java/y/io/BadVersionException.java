package y.io;

import java.io.IOException;

/**
 * Thrown when serialized data has a version this code cannot read.
 */
public class BadVersionException extends IOException {
  /** Creates the exception. */
  public BadVersionException() {
  }
}
