package y.io.graphml.graph2d;

import java.util.List;

import org.w3c.dom.Element;

import y.base.Edge;
import y.geom.YPoint;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.Bend;
import y.view.BendCursor;
import y.view.EdgeLabel;
import y.view.EdgeRealizer;
import y.view.Graph2D;
import y.view.LineType;

/**
 * Base of the edge realizer serializers: writes and reads the path (ports and bends), the line style, the arrows
 * and the labels (through the context's label (de)serializers). It handles realizers of exactly
 * {@link #getRealizerClass()} and elements of its name in the Graph2D graphics namespace. Subclasses add their own
 * child elements by overriding {@link #write} and {@link #parseElement}.
 */
public abstract class AbstractEdgeRealizerSerializer implements EdgeRealizerSerializer {
  /** Deserialization property: if true, a realizer read is not set on the current edge. */
  public static final String NO_REALIZER_BINDING = AbstractNodeRealizerSerializer.NO_REALIZER_BINDING;

  /** Returns the realizer class this serializer writes. */
  public abstract Class getRealizerClass();

  /** Returns "y". */
  public String getNamespacePrefix() {
    return GraphicsSerializationToolkit.PREFIX;
  }

  /** Returns the Graph2D graphics namespace. */
  public String getNamespaceURI() {
    return GraphicsSerializationToolkit.NS;
  }

  /** Tells whether the realizer's class is exactly {@link #getRealizerClass()}. */
  public boolean canHandle(EdgeRealizer realizer, GraphMLWriteContext ctx) {
    // Exact class match: a subclass of the realizer class is not handled here and needs its own
    // serializer.
    return realizer.getClass() == getRealizerClass();
  }

  /** Tells whether the node is an element of this serializer's name and namespace. */
  public boolean canHandle(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    // Name and namespace must both match; the prefix used in the document does not matter.
    return xmlNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && getName().equals(xmlNode.getLocalName())
        && getNamespaceURI().equals(xmlNode.getNamespaceURI());
  }

  /** Writes no attributes. */
  public void writeAttributes(EdgeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) {
  }

  /** Writes the Path, LineStyle and Arrows elements and the labels. */
  public void write(EdgeRealizer r, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException {
    // Path is written before the labels, so when parseElement reaches an EdgeLabel the realizer
    // already has the path it is placed on.
    writer.writeStartElement(getNamespacePrefix(), "Path", getNamespaceURI());
    writer.writeAttribute("sx", r.getSourcePoint().x);
    writer.writeAttribute("sy", r.getSourcePoint().y);
    writer.writeAttribute("tx", r.getTargetPoint().x);
    writer.writeAttribute("ty", r.getTargetPoint().y);
    for (BendCursor bc = r.bends(); bc.ok(); bc.next()) {
      Bend bend = bc.bend();
      writer.writeStartElement(getNamespacePrefix(), "Point", getNamespaceURI());
      writer.writeAttribute("x", bend.getX());
      writer.writeAttribute("y", bend.getY());
      writer.writeEndElement();
    }
    writer.writeEndElement();
    writer.writeStartElement(getNamespacePrefix(), "LineStyle", getNamespaceURI());
    writer.writeAttribute("type", GraphicsSerializationToolkit.encodeLineStyle(r.getLineType().getLineStyle()));
    writer.writeAttribute("width", r.getLineType().getLineWidth());
    // A null line colour writes no color attribute, which color() reads back as null.
    AbstractNodeRealizerSerializer.writeColor(writer, "color", r.getLineColor());
    writer.writeEndElement();
    writer.writeStartElement(getNamespacePrefix(), "Arrows", getNamespaceURI());
    // An arrow with no name throws SerializationNotSupportedException and aborts the write.
    writer.writeAttribute("source", GraphicsSerializationToolkit.encodeArrow(r.getSourceArrow()));
    writer.writeAttribute("target", GraphicsSerializationToolkit.encodeArrow(r.getTargetArrow()));
    writer.writeEndElement();
    for (int i = 0; i < r.labelCount(); i++) {
      // Labels go through the context's handlers and end up nested in this realizer's element,
      // after the other children.
      ctx.serialize(r.getLabel(i));
    }
  }

  /** Reads each child element of the realizer's element through {@link #parseElement}. */
  public void parse(EdgeRealizer r, org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) throws GraphMLParseException {
    // Only children in the graphics namespace are visited, in document order; the order of
    // handling is the order in the file.
    List children = GraphicsSerializationToolkit.elements(xmlNode);
    for (int i = 0; i < children.size(); i++) {
      parseElement(r, (Element) children.get(i), ctx);
    }
  }

  /** Reads one child element: Path, LineStyle, Arrows or EdgeLabel; others are ignored. */
  protected void parseElement(EdgeRealizer r, Element e, GraphMLParseContext ctx) throws GraphMLParseException {
    String name = e.getLocalName();
    if ("Path".equals(name)) {
      // Missing coordinates default to 0.
      r.setSourcePoint(new YPoint(GraphicsSerializationToolkit.number(e, "sx", 0), GraphicsSerializationToolkit.number(e, "sy", 0)));
      r.setTargetPoint(new YPoint(GraphicsSerializationToolkit.number(e, "tx", 0), GraphicsSerializationToolkit.number(e, "ty", 0)));
      // Cleared first so that reading replaces the bends instead of adding to them; every
      // graphics-namespace child of Path counts as a bend, whatever its name.
      r.clearBends();
      List points = GraphicsSerializationToolkit.elements(e);
      for (int i = 0; i < points.size(); i++) {
        Element p = (Element) points.get(i);
        r.appendBend(GraphicsSerializationToolkit.number(p, "x", 0), GraphicsSerializationToolkit.number(p, "y", 0));
      }
    } else if ("LineStyle".equals(name)) {
      // A missing width gives 1 and a fractional width is truncated by the cast; an unknown type
      // gives the plain style.
      r.setLineType(LineType.getLineType((int) GraphicsSerializationToolkit.number(e, "width", 1),
          GraphicsSerializationToolkit.decodeLineStyle(e.getAttribute("type"))));
      r.setLineColor(GraphicsSerializationToolkit.color(e, "color"));
    } else if ("Arrows".equals(name)) {
      // Names missing from the table fall back to custom arrows, then to NONE.
      r.setSourceArrow(GraphicsSerializationToolkit.decodeArrow(e.getAttribute("source")));
      r.setTargetArrow(GraphicsSerializationToolkit.decodeArrow(e.getAttribute("target")));
    } else if ("EdgeLabel".equals(name)) {
      EdgeLabel label = (EdgeLabel) ctx.deserialize(ctx, e, EdgeLabel.class);
      // A null result means no handler read the element; it is then skipped.
      if (label != null) {
        r.addLabel(label);
        Object o = ctx.getCurrentObject();
        // The label is placed only while reading an edge of a Graph2D; otherwise it keeps the
        // model parameter it was created with.
        if (o instanceof Edge && ctx.getGraph() instanceof Graph2D) {
          Graph2D graph = (Graph2D) ctx.getGraph();
          EdgeLabelDeserializer.placeLabel(label, e, r, graph.getRealizer(((Edge) o).source()), graph.getRealizer(((Edge) o).target()));
        }
      }
    }
  }
}
