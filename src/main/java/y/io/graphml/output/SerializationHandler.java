package y.io.graphml.output;

/**
 * Writes items it knows as XML and marks the event handled.
 */
public interface SerializationHandler {
  /** Writes the event's item if this handler knows it. */
  void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException;
}
