package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.EdgeRealizer;
import y.view.PolyLineEdgeRealizer;

/**
 * Writes a {@link PolyLineEdgeRealizer} as a PolyLineEdge element: the common graphics and its BendStyle.
 */
public class PolyLineEdgeRealizerSerializer extends AbstractEdgeRealizerSerializer {
  /** Returns "PolyLineEdge". */
  public String getName() {
    return "PolyLineEdge";
  }

  /** Returns PolyLineEdgeRealizer. */
  public Class getRealizerClass() {
    return PolyLineEdgeRealizer.class;
  }

  /** Returns a new PolyLineEdgeRealizer. */
  public EdgeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return new PolyLineEdgeRealizer();
  }

  /** Writes the common graphics and whether the bends are smoothed. */
  public void write(EdgeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.write(realizer, writer, ctx);
    writer.writeStartElement(getNamespacePrefix(), "BendStyle", getNamespaceURI());
    writer.writeAttribute("smoothed", String.valueOf(((PolyLineEdgeRealizer) realizer).isSmoothedBends()));
    writer.writeEndElement();
  }

  /** Reads BendStyle, and the common elements. */
  protected void parseElement(EdgeRealizer realizer, Element e, GraphMLParseContext ctx) throws GraphMLParseException {
    if ("BendStyle".equals(e.getLocalName())) {
      ((PolyLineEdgeRealizer) realizer).setSmoothedBends("true".equals(e.getAttribute("smoothed")));
    } else {
      super.parseElement(realizer, e, ctx);
    }
  }
}
