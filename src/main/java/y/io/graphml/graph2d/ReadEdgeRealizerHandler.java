package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.GraphMLHandler;
import y.io.graphml.KeyScope;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.InputHandler;
import y.io.graphml.input.ParsePrecedence;
import y.io.graphml.input.XPathUtils;
import y.view.EdgeRealizer;

/**
 * Reads the edge realizers of the edge key with <code>yfiles.type="edgegraphics"</code>: the data's element is
 * deserialized as an EdgeRealizer, whose handlers set it on the edge.
 */
public class ReadEdgeRealizerHandler implements InputHandler {
  /** Tells whether the key is an edge key of type "edgegraphics". */
  public boolean acceptKey(Element keyDefinition) {
    return GraphMLHandler.matchesScope(keyDefinition, KeyScope.EDGE)
        && "edgegraphics".equals(keyDefinition.getAttribute("yfiles.type"));
  }

  /** Returns DEFAULT: realizers are read after the edge's data of precedence BEFORE_CHILDREN. */
  public ParsePrecedence getPrecedence() {
    return ParsePrecedence.DEFAULT;
  }

  /** Deserializes the data's realizer element. */
  public void parseData(GraphMLParseContext ctx, org.w3c.dom.Node dataNode) throws GraphMLParseException {
    org.w3c.dom.Node child = XPathUtils.selectFirstSignificantChild(dataNode);
    if (child != null) {
      ctx.deserialize(ctx, child, EdgeRealizer.class);
    }
  }

  /** Keeps the edge's realizer. */
  public void applyDefault(GraphMLParseContext ctx) {
  }
}
