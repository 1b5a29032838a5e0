package y.io.graphml.output;

import java.util.EventObject;

/**
 * Asks the serialization handlers to write an item.
 */
public class SerializationEvent extends EventObject {
  private final GraphMLWriteContext context;
  private final Object item;
  private boolean handled;

  /** Creates an event for writing the item in the context. */
  public SerializationEvent(Object source, GraphMLWriteContext context, Object item) {
    super(source);
    this.context = context;
    this.item = item;
  }

  /** Returns the write context. */
  public GraphMLWriteContext getContext() {
    return context;
  }

  /** Returns the item to write. */
  public Object getItem() {
    return item;
  }

  /** Returns the context's XML writer. */
  public XmlWriter getWriter() {
    return context.getWriter();
  }

  /** Tells whether a handler has written the item. */
  public boolean isHandled() {
    return handled;
  }

  /** Marks the item as written. */
  public void setHandled(boolean handled) {
    this.handled = handled;
  }
}
