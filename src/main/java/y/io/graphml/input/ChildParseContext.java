package y.io.graphml.input;

import java.util.HashMap;
import java.util.Map;

import y.base.Graph;

/**
 * A parse context that answers like its parent but has deserialization properties of its own, which override the
 * parent's.
 */
public class ChildParseContext implements GraphMLParseContext {
  private final GraphMLParseContext parent;
  private final Map properties = new HashMap();

  /** Creates a context on top of the parent. */
  public ChildParseContext(GraphMLParseContext parent) {
    this.parent = parent;
  }

  /** Sets a deserialization property of this context only. */
  public void setDeserializationProperty(Object key, Object value) {
    properties.put(key, value);
  }

  /** Returns this context's property for the key, else the parent's. */
  public Object getDeserializationProperty(Object key) {
    return properties.containsKey(key) ? properties.get(key) : parent.getDeserializationProperty(key);
  }

  /** Returns the parent's lookup. */
  public Object lookup(Class type) {
    return parent.lookup(type);
  }

  /** Returns the parent's graph. */
  public Graph getGraph() {
    return parent.getGraph();
  }

  /** Returns the parent's current object. */
  public Object getCurrentObject() {
    return parent.getCurrentObject();
  }

  /** Returns the parent's parent node. */
  public y.base.Node getParentNode() {
    return parent.getParentNode();
  }

  /** Deserializes through the parent's handlers. */
  public Object deserialize(GraphMLParseContext ctx, org.w3c.dom.Node xmlNode, Class targetType) throws GraphMLParseException {
    return parent.deserialize(ctx, xmlNode, targetType);
  }
}
