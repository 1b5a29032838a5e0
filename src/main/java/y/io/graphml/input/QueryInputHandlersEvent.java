package y.io.graphml.input;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Collects the input handlers for one key definition.
 */
public class QueryInputHandlersEvent extends EventObject {
  private final Element keyDefinition;
  final List handlers = new ArrayList();

  /** Creates an event for the key definition. */
  public QueryInputHandlersEvent(Object source, Element keyDefinition) {
    super(source);
    this.keyDefinition = keyDefinition;
  }

  /** Returns the <code>key</code> element. */
  public Element getKeyDefinition() {
    return keyDefinition;
  }

  /** Adds an input handler for the key and marks the event handled. */
  public void addInputHandler(InputHandler handler) {
    handlers.add(handler);
  }

  /** Tells whether some provider has added a handler. */
  public boolean isHandled() {
    return !handlers.isEmpty();
  }
}
