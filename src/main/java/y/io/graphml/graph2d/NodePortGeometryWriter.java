package y.io.graphml.graph2d;

import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.view.NodePort;

/**
 * Writes the placement of each {@link NodePort} on its node, through the context's serialization handlers, as
 * data of a port key with <code>yfiles.type="portgeometry"</code>.
 */
public class NodePortGeometryWriter extends PortDataWriter {
  /** Creates the writer. */
  public NodePortGeometryWriter() {
    super("portgeometry");
  }

  /** Serializes the current port's placement. */
  public void writeValue(GraphMLWriteContext ctx) throws GraphMLWriteException {
    ctx.serialize(((NodePort) ctx.getCurrentObject()).getLocationModel());
  }
}
