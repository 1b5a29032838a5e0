package y.io.graphml.output;

import java.util.EventObject;

/**
 * Tells listeners about the progress of a write; the context holds the element being written.
 */
public class WriteEvent extends EventObject {
  private final GraphMLWriteContext context;

  /** Creates an event for the context. */
  public WriteEvent(Object source, GraphMLWriteContext context) {
    super(source);
    this.context = context;
  }

  /** Returns the write context. */
  public GraphMLWriteContext getContext() {
    return context;
  }
}
