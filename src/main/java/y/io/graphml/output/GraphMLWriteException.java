package y.io.graphml.output;

import java.io.IOException;

/**
 * Thrown when a graph cannot be written as GraphML.
 */
public class GraphMLWriteException extends IOException {
  /** Creates an exception with a message. */
  public GraphMLWriteException(String message) {
    super(message);
  }

  /** Creates an exception with a message and a cause. */
  public GraphMLWriteException(String message, Throwable cause) {
    super(message, cause);
  }
}
