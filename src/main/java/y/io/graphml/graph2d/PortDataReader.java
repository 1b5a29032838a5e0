package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.GraphMLHandler;
import y.io.graphml.KeyScope;
import y.io.graphml.input.CreationProperties;
import y.io.graphml.input.CreationPropertyKeys;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.InputHandler;
import y.io.graphml.input.ParsePrecedence;
import y.view.NodePort;

/**
 * Base of the input handlers that read one aspect of a {@link NodePort} from data of a port key of the given
 * <code>yfiles.type</code>. The first of them to run for a port creates it in the port's creation properties.
 */
abstract class PortDataReader implements InputHandler {
  private final String type;

  PortDataReader(String type) {
    this.type = type;
  }

  /** Tells whether the key is a port key of this reader's type. */
  public boolean acceptKey(Element keyDefinition) {
    return GraphMLHandler.matchesScope(keyDefinition, KeyScope.PORT) && type.equals(keyDefinition.getAttribute("yfiles.type"));
  }

  /** Returns DEFAULT. */
  public ParsePrecedence getPrecedence() {
    return ParsePrecedence.DEFAULT;
  }

  /** Creates the port if no reader did so yet. */
  public void applyDefault(GraphMLParseContext ctx) {
    port(ctx);
  }

  /** Returns the port being read, creating it on first use. */
  static NodePort port(GraphMLParseContext ctx) {
    CreationProperties properties = (CreationProperties) ctx.lookup(CreationProperties.class);
    NodePort port = (NodePort) properties.get(CreationPropertyKeys.PORT);
    if (port == null) {
      port = new NodePort();
      properties.put(CreationPropertyKeys.PORT, port);
    }
    return port;
  }
}
