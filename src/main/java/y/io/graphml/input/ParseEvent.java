package y.io.graphml.input;

import java.util.EventObject;

import org.w3c.dom.Element;

/**
 * Tells listeners about the progress of a read: the element read and the context.
 */
public class ParseEvent extends EventObject {
  private final GraphMLParseContext context;
  private final Element element;

  /** Creates an event for the element. */
  public ParseEvent(Object source, GraphMLParseContext context, Element element) {
    super(source);
    this.context = context;
    this.element = element;
  }

  /** Returns the parse context of the element. */
  public GraphMLParseContext getContext() {
    return context;
  }

  /** Returns the XML element. */
  public Element getElement() {
    return element;
  }
}
