package y.io.graphml.input;

/**
 * Reads objects from XML nodes it knows and sets them as the event's result.
 */
public interface DeserializationHandler {
  /** Reads the event's XML node if this handler knows it. */
  void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException;
}
