package y.io.graphml.graph2d;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.XPathUtils;
import y.view.NodeScaledPortLocationModel;

/**
 * Reads the placement of a port from data of a port key with <code>yfiles.type="portgeometry"</code>.
 */
public class NodePortGeometryReader extends PortDataReader {
  /** Creates the reader. */
  public NodePortGeometryReader() {
    super("portgeometry");
  }

  /** Deserializes the placement and sets it on the port. */
  public void parseData(GraphMLParseContext ctx, org.w3c.dom.Node dataNode) throws GraphMLParseException {
    org.w3c.dom.Node child = XPathUtils.selectFirstSignificantChild(dataNode);
    if (child != null) {
      port(ctx).setLocationModel((NodeScaledPortLocationModel) ctx.deserialize(ctx, child, NodeScaledPortLocationModel.class));
    }
  }
}
