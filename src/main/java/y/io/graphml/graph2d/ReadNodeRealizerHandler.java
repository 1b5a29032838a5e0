package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.GraphMLHandler;
import y.io.graphml.KeyScope;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.InputHandler;
import y.io.graphml.input.ParsePrecedence;
import y.io.graphml.input.XPathUtils;
import y.view.NodeRealizer;

/**
 * Reads the node realizers of the node key with <code>yfiles.type="nodegraphics"</code>: the data's element is
 * deserialized as a NodeRealizer, whose handlers set it on the node.
 */
public class ReadNodeRealizerHandler implements InputHandler {
  /** Tells whether the key is a node key of type "nodegraphics". */
  public boolean acceptKey(Element keyDefinition) {
    return GraphMLHandler.matchesScope(keyDefinition, KeyScope.NODE)
        && "nodegraphics".equals(keyDefinition.getAttribute("yfiles.type"));
  }

  /** Returns DEFAULT: realizers are read after the node's children. */
  public ParsePrecedence getPrecedence() {
    return ParsePrecedence.DEFAULT;
  }

  /** Deserializes the data's realizer element. */
  public void parseData(GraphMLParseContext ctx, org.w3c.dom.Node dataNode) throws GraphMLParseException {
    org.w3c.dom.Node child = XPathUtils.selectFirstSignificantChild(dataNode);
    if (child != null) {
      ctx.deserialize(ctx, child, NodeRealizer.class);
    }
  }

  /** Keeps the node's realizer. */
  public void applyDefault(GraphMLParseContext ctx) {
  }
}
