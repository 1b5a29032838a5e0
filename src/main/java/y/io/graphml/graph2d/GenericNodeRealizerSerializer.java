package y.io.graphml.graph2d;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.GenericNodeRealizer;
import y.view.NodeRealizer;

/**
 * Writes a {@link GenericNodeRealizer} as a GenericNode element: its configuration name as attribute, the
 * common graphics, its style properties and its user data. On reading, the looked-up {@link ConfigurationFactory}
 * may register a configuration the factory does not know.
 */
public class GenericNodeRealizerSerializer extends AbstractNodeRealizerSerializer {
  /** Returns "GenericNode". */
  public String getName() {
    return "GenericNode";
  }

  /** Returns GenericNodeRealizer. */
  public Class getRealizerClass() {
    return GenericNodeRealizer.class;
  }

  /** Returns a new GenericNodeRealizer. */
  public NodeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return new GenericNodeRealizer();
  }

  /** Writes the configuration name. */
  public void writeAttributes(NodeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) {
    String c = ((GenericNodeRealizer) realizer).getConfiguration();
    if (c != null) {
      writer.writeAttribute("configuration", c);
    }
  }

  /** Writes the common graphics, the style properties and the user data. */
  public void write(NodeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.write(realizer, writer, ctx);
    GenericNodeRealizer r = (GenericNodeRealizer) realizer;
    Map properties = new HashMap();
    for (Iterator it = r.getStylePropertyKeys().iterator(); it.hasNext();) {
      String key = (String) it.next();
      properties.put(key, r.getStyleProperty(key));
    }
    GraphicsSerializationToolkit.writeGenericData(writer, ctx, properties, r.getUserData());
  }

  /** Sets the configuration (through the looked-up ConfigurationFactory), then reads the child elements. */
  public void parse(NodeRealizer realizer, org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) throws GraphMLParseException {
    String c = ((Element) xmlNode).getAttribute("configuration");
    ((GenericNodeRealizer) realizer).setConfiguration(c.length() > 0 ? c : null);
    ConfigurationFactory factory = (ConfigurationFactory) ctx.lookup(ConfigurationFactory.class);
    if (factory != null) {
      factory.createConfiguration(xmlNode, (GenericNodeRealizer) realizer, ctx);
    }
    super.parse(realizer, xmlNode, ctx);
  }

  /** Reads StyleProperties and UserData, and the common elements. */
  protected void parseElement(NodeRealizer realizer, Element e, GraphMLParseContext ctx) throws GraphMLParseException {
    GenericNodeRealizer r = (GenericNodeRealizer) realizer;
    if ("StyleProperties".equals(e.getLocalName())) {
      List list = GraphicsSerializationToolkit.elements(e);
      for (int i = 0; i < list.size(); i++) {
        Element p = (Element) list.get(i);
        r.setStyleProperty(p.getAttribute("name"), GraphicsSerializationToolkit.readValue(p, ctx));
      }
    } else if ("UserData".equals(e.getLocalName())) {
      r.setUserData(GraphicsSerializationToolkit.readValue(e, ctx));
    } else {
      super.parseElement(realizer, e, ctx);
    }
  }

  /** Makes sure the configuration named by a GenericNode element exists before the realizer uses it. */
  public interface ConfigurationFactory {
    /** Registers the configuration of the element on the realizer if it is unknown. */
    void createConfiguration(org.w3c.dom.Node xmlNode, GenericNodeRealizer realizer, GraphMLParseContext ctx);
  }
}
