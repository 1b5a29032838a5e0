package y.io.graphml.graph2d;

import java.util.ArrayList;
import java.util.Collection;

import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLXmlAttribute;
import y.io.graphml.output.OutputHandler;
import y.io.graphml.output.WritePrecedence;
import y.view.NodePort;

/**
 * Base of the output handlers that write one aspect of each {@link NodePort} as data of a port key of the given
 * <code>yfiles.type</code>.
 */
abstract class PortDataWriter implements OutputHandler {
  private final String type;

  PortDataWriter(String type) {
    this.type = type;
  }

  /** Returns DEFAULT. */
  public WritePrecedence getPrecedence() {
    return WritePrecedence.DEFAULT;
  }

  /** Returns the <code>yfiles.type</code> attribute. */
  public Collection getKeyDefinitionAttributes() {
    Collection c = new ArrayList();
    c.add(new GraphMLXmlAttribute("yfiles.type", null, type));
    return c;
  }

  /** Returns no attributes. */
  public Collection getDataTagAttributes() {
    return new ArrayList();
  }

  /** Tells whether the current object is no NodePort. */
  public boolean isDefaultValue(GraphMLWriteContext ctx) {
    return !(ctx.getCurrentObject() instanceof NodePort);
  }

  /** Writes nothing. */
  public void writeKeyDefinitionContent(GraphMLWriteContext ctx) {
  }
}
