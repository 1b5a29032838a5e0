package y.io.graphml.input;

import java.io.IOException;

/**
 * Thrown when GraphML input is not well-formed, not valid GraphML, or holds data that cannot be read.
 */
public class GraphMLParseException extends IOException {
  /** Creates an exception with a message. */
  public GraphMLParseException(String message) {
    super(message);
  }

  /** Creates an exception with a message and a cause. */
  public GraphMLParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
