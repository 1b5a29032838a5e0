package y.io.graphml.graph2d;

import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.XmlWriter;
import y.view.NodePort;

/**
 * Writes the look of each {@link NodePort}, a GenericPort element with its configuration name, as data of a port
 * key with <code>yfiles.type="portgraphics"</code>.
 */
public class NodePortGraphicsWriter extends PortDataWriter {
  /** Creates the writer. */
  public NodePortGraphicsWriter() {
    super("portgraphics");
  }

  /** Writes the GenericPort element. */
  public void writeValue(GraphMLWriteContext ctx) {
    NodePort port = (NodePort) ctx.getCurrentObject();
    XmlWriter writer = ctx.getWriter();
    writer.writeStartElement(GraphicsSerializationToolkit.PREFIX, "GenericPort", GraphicsSerializationToolkit.NS);
    if (port.getConfiguration() != null) {
      writer.writeAttribute("configuration", port.getConfiguration());
    }
    writer.writeEndElement();
  }
}
