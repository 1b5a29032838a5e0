package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.EdgeRealizer;
import y.view.QuadCurveEdgeRealizer;

/**
 * Writes a {@link QuadCurveEdgeRealizer} as a QuadCurveEdge element: the common edge graphics and its
 * straightness.
 */
public class QuadCurveEdgeRealizerSerializer extends AbstractEdgeRealizerSerializer {
  /** Returns "QuadCurveEdge". */
  public String getName() {
    return "QuadCurveEdge";
  }

  /** Returns QuadCurveEdgeRealizer. */
  public Class getRealizerClass() {
    return QuadCurveEdgeRealizer.class;
  }

  /** Returns a new QuadCurveEdgeRealizer. */
  public EdgeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return new QuadCurveEdgeRealizer();
  }

  /** Writes the common graphics and the straightness. */
  public void write(EdgeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.write(realizer, writer, ctx);
    writer.writeStartElement(getNamespacePrefix(), "QuadCurve", getNamespaceURI());
    writer.writeAttribute("straightness", ((QuadCurveEdgeRealizer) realizer).getStraightness());
    writer.writeEndElement();
  }

  /** Reads QuadCurve, and the common elements. */
  protected void parseElement(EdgeRealizer realizer, Element e, GraphMLParseContext ctx) throws GraphMLParseException {
    if ("QuadCurve".equals(e.getLocalName())) {
      QuadCurveEdgeRealizer r = (QuadCurveEdgeRealizer) realizer;
      r.setStraightness(GraphicsSerializationToolkit.number(e, "straightness", r.getStraightness()));
    } else {
      super.parseElement(realizer, e, ctx);
    }
  }
}
