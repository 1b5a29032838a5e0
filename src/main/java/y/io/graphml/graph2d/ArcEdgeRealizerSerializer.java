package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.ArcEdgeRealizer;
import y.view.EdgeRealizer;

/**
 * Writes an {@link ArcEdgeRealizer} as an ArcEdge element: the common edge graphics and an Arc element with the
 * arc type ("fixedHeight" or "fixedRatio"), height and ratio.
 */
public class ArcEdgeRealizerSerializer extends AbstractEdgeRealizerSerializer {
  /** Returns "ArcEdge". */
  public String getName() {
    return "ArcEdge";
  }

  /** Returns ArcEdgeRealizer. */
  public Class getRealizerClass() {
    return ArcEdgeRealizer.class;
  }

  /** Returns a new ArcEdgeRealizer. */
  public EdgeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return new ArcEdgeRealizer();
  }

  /** Writes the common graphics and the arc settings. */
  public void write(EdgeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.write(realizer, writer, ctx);
    ArcEdgeRealizer r = (ArcEdgeRealizer) realizer;
    writer.writeStartElement(getNamespacePrefix(), "Arc", getNamespaceURI());
    writer.writeAttribute("type", r.getArcType() == ArcEdgeRealizer.FIXED_HEIGHT ? "fixedHeight" : "fixedRatio");
    writer.writeAttribute("height", r.getHeight());
    writer.writeAttribute("ratio", r.getRatio());
    writer.writeEndElement();
  }

  /** Reads Arc, and the common elements. */
  protected void parseElement(EdgeRealizer realizer, Element e, GraphMLParseContext ctx) throws GraphMLParseException {
    if ("Arc".equals(e.getLocalName())) {
      ArcEdgeRealizer r = (ArcEdgeRealizer) realizer;
      r.setArcType("fixedHeight".equals(e.getAttribute("type")) ? ArcEdgeRealizer.FIXED_HEIGHT : ArcEdgeRealizer.FIXED_RATIO);
      r.setHeight((float) GraphicsSerializationToolkit.number(e, "height", r.getHeight()));
      r.setRatio((float) GraphicsSerializationToolkit.number(e, "ratio", r.getRatio()));
    } else {
      super.parseElement(realizer, e, ctx);
    }
  }
}
