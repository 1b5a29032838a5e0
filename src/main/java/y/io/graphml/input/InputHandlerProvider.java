package y.io.graphml.input;

/**
 * Supplies the input handlers for each key definition read.
 */
public interface InputHandlerProvider {
  /** Adds an input handler for the event's key definition if this provider knows the key. */
  void onQueryInputHandler(QueryInputHandlersEvent event);
}
