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
import y.view.GenericEdgeRealizer;
import y.view.EdgeRealizer;

/**
 * Writes a {@link GenericEdgeRealizer} as a GenericEdge element: its configuration name as attribute, the
 * common graphics, its style properties and its user data. On reading, the looked-up {@link ConfigurationFactory}
 * may register a configuration the factory does not know.
 */
public class GenericEdgeRealizerSerializer extends AbstractEdgeRealizerSerializer {
  /** Returns "GenericEdge". */
  public String getName() {
    return "GenericEdge";
  }

  /** Returns GenericEdgeRealizer. */
  public Class getRealizerClass() {
    return GenericEdgeRealizer.class;
  }

  /** Returns a new GenericEdgeRealizer. */
  public EdgeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return new GenericEdgeRealizer();
  }

  /** Writes the configuration name. */
  public void writeAttributes(EdgeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) {
    String c = ((GenericEdgeRealizer) realizer).getConfiguration();
    if (c != null) {
      writer.writeAttribute("configuration", c);
    }
  }

  /** Writes the common graphics, the style properties and the user data. */
  public void write(EdgeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.write(realizer, writer, ctx);
    GenericEdgeRealizer r = (GenericEdgeRealizer) realizer;
    Map properties = new HashMap();
    for (Iterator it = r.getStylePropertyKeys().iterator(); it.hasNext();) {
      String key = (String) it.next();
      properties.put(key, r.getStyleProperty(key));
    }
    GraphicsSerializationToolkit.writeGenericData(writer, ctx, properties, r.getUserData());
  }

  /** Sets the configuration (through the looked-up ConfigurationFactory), then reads the child elements. */
  public void parse(EdgeRealizer realizer, org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) throws GraphMLParseException {
    String c = ((Element) xmlNode).getAttribute("configuration");
    ((GenericEdgeRealizer) realizer).setConfiguration(c.length() > 0 ? c : null);
    ConfigurationFactory factory = (ConfigurationFactory) ctx.lookup(ConfigurationFactory.class);
    if (factory != null) {
      factory.createConfiguration(xmlNode, (GenericEdgeRealizer) realizer, ctx);
    }
    super.parse(realizer, xmlNode, ctx);
  }

  /** Reads StyleProperties and UserData, and the common elements. */
  protected void parseElement(EdgeRealizer realizer, Element e, GraphMLParseContext ctx) throws GraphMLParseException {
    GenericEdgeRealizer r = (GenericEdgeRealizer) realizer;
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

  /** Makes sure the configuration named by a GenericEdge element exists before the realizer uses it. */
  public interface ConfigurationFactory {
    /** Registers the configuration of the element on the realizer if it is unknown. */
    void createConfiguration(org.w3c.dom.Node xmlNode, GenericEdgeRealizer realizer, GraphMLParseContext ctx);
  }
}
