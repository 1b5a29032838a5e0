package y.io.graphml.output;

/**
 * Supplies output handlers when a write starts.
 */
public interface OutputHandlerProvider {
  /** Adds this provider's output handlers to the event. */
  void onQueryOutputHandler(QueryOutputHandlersEvent event);
}
