package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.XPathUtils;
import y.view.NodePort;

/**
 * Reads the look of a port, its configuration name, from data of a port key with
 * <code>yfiles.type="portgraphics"</code>. The looked-up {@link ConfigurationFactory} may register a
 * configuration the port factory does not know.
 */
public class NodePortGraphicsReader extends PortDataReader {
  /** Creates the reader. */
  public NodePortGraphicsReader() {
    super("portgraphics");
  }

  /** Reads the GenericPort element. */
  public void parseData(GraphMLParseContext ctx, org.w3c.dom.Node dataNode) {
    org.w3c.dom.Node child = XPathUtils.selectFirstSignificantChild(dataNode);
    NodePort port = port(ctx);
    if (child instanceof Element && "GenericPort".equals(child.getLocalName())) {
      String c = ((Element) child).getAttribute("configuration");
      port.setConfiguration(c.length() > 0 ? c : null);
      ConfigurationFactory factory = (ConfigurationFactory) ctx.lookup(ConfigurationFactory.class);
      if (factory != null) {
        factory.createConfiguration(port, child, ctx);
      }
    }
  }

  /** Makes sure the configuration named by a GenericPort element exists before the port uses it. */
  public interface ConfigurationFactory {
    /** Registers the configuration of the element on the port if it is unknown. */
    void createConfiguration(NodePort port, org.w3c.dom.Node xmlNode, GraphMLParseContext ctx);
  }
}
