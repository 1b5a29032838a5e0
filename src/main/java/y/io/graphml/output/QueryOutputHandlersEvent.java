package y.io.graphml.output;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import y.io.graphml.KeyScope;

/**
 * Collects the output handlers, each with its key scope, for a write.
 */
public class QueryOutputHandlersEvent extends EventObject {
  private final GraphMLWriteContext context;
  final List handlers = new ArrayList();
  final List scopes = new ArrayList();

  /** Creates an event for the write context. */
  public QueryOutputHandlersEvent(Object source, GraphMLWriteContext context) {
    super(source);
    this.context = context;
  }

  /** Returns the write context. */
  public GraphMLWriteContext getContext() {
    return context;
  }

  /** Adds an output handler for the data of the given scope. */
  public void addOutputHandler(OutputHandler handler, KeyScope scope) {
    handlers.add(handler);
    scopes.add(scope);
  }
}
