package y.io.graphml.graph2d;

import java.util.ArrayList;
import java.util.Collection;

import y.base.Node;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.GraphMLXmlAttribute;
import y.io.graphml.output.OutputHandler;
import y.io.graphml.output.WritePrecedence;
import y.view.Graph2D;

/**
 * Writes the realizer of each node of a Graph2D, through the context's serialization handlers, as data of a key
 * with <code>yfiles.type="nodegraphics"</code>.
 */
public class WriteNodeRealizerHandler implements OutputHandler {
  /** Returns DEFAULT. */
  public WritePrecedence getPrecedence() {
    return WritePrecedence.DEFAULT;
  }

  /** Returns <code>yfiles.type="nodegraphics"</code>. */
  public Collection getKeyDefinitionAttributes() {
    Collection c = new ArrayList();
    c.add(new GraphMLXmlAttribute("yfiles.type", null, "nodegraphics"));
    return c;
  }

  /** Returns no attributes. */
  public Collection getDataTagAttributes() {
    return new ArrayList();
  }

  /** Returns false: every realizer is written. */
  public boolean isDefaultValue(GraphMLWriteContext ctx) {
    return false;
  }

  /** Serializes the current node's realizer. */
  public void writeValue(GraphMLWriteContext ctx) throws GraphMLWriteException {
    ctx.serialize(((Graph2D) ctx.getGraph()).getRealizer((Node) ctx.getCurrentObject()));
  }

  /** Writes nothing. */
  public void writeKeyDefinitionContent(GraphMLWriteContext ctx) {
  }
}
