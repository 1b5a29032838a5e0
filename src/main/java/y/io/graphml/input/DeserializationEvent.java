package y.io.graphml.input;

import java.util.EventObject;

import org.w3c.dom.Node;

/**
 * Asks the deserialization handlers to read an object of a target type from an XML node.
 */
public class DeserializationEvent extends EventObject {
  private final GraphMLParseContext context;
  private final Node xmlNode;
  private final Class targetType;
  private Object result;
  private boolean handled;

  /** Creates an event for reading the XML node in the context. */
  public DeserializationEvent(Object source, GraphMLParseContext context, Node xmlNode, Class targetType) {
    super(source);
    this.context = context;
    this.xmlNode = xmlNode;
    this.targetType = targetType;
  }

  /** Returns the parse context. */
  public GraphMLParseContext getContext() {
    return context;
  }

  /** Returns the XML node to read. */
  public Node getXmlNode() {
    return xmlNode;
  }

  /** Returns the type expected, or <code>null</code>. */
  public Class getTargetType() {
    return targetType;
  }

  /** Sets the object read (even <code>null</code>) and marks the event handled. */
  public void setResult(Object result) {
    this.result = result;
    this.handled = true;
  }

  /** Returns the object read. */
  public Object getResult() {
    return result;
  }

  /** Tells whether a handler has read the node. */
  public boolean isHandled() {
    return handled;
  }
}
