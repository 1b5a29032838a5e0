package y.io.graphml.output;

/**
 * Thrown when no serialization handler can write an item.
 */
public class SerializationNotSupportedException extends GraphMLWriteException {
  /** Creates an exception with a message. */
  public SerializationNotSupportedException(String message) {
    super(message);
  }

  /** Creates an exception with a message and a cause. */
  public SerializationNotSupportedException(String message, Throwable cause) {
    super(message, cause);
  }
}
