package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.XPathUtils;

/**
 * Reads the user data of a port from data of a port key with <code>yfiles.type="portuserdata"</code>.
 */
public class NodePortUserDataReader extends PortDataReader {
  /** Creates the reader. */
  public NodePortUserDataReader() {
    super("portuserdata");
  }

  /** Reads the UserData element. */
  public void parseData(GraphMLParseContext ctx, org.w3c.dom.Node dataNode) throws GraphMLParseException {
    org.w3c.dom.Node child = XPathUtils.selectFirstSignificantChild(dataNode);
    if (child instanceof Element && "UserData".equals(child.getLocalName())) {
      port(ctx).setUserData(GraphicsSerializationToolkit.readValue((Element) child, ctx));
    }
  }
}
