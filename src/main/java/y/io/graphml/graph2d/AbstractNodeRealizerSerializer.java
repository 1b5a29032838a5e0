package y.io.graphml.graph2d;

import java.util.List;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.LineType;
import y.view.NodeLabel;
import y.view.NodeRealizer;

/**
 * Base of the node realizer serializers: writes and reads the box, the fill, the border and the labels
 * (through the context's label (de)serializers). It handles realizers of exactly {@link #getRealizerClass()} and
 * elements of its name in the Graph2D graphics namespace. Subclasses add their own child elements by overriding
 * {@link #write} and {@link #parseElement}.
 */
public abstract class AbstractNodeRealizerSerializer implements NodeRealizerSerializer {
  /** Constant control flag; always false. */
  public static boolean z;
  /** Deserialization property: if true, a realizer read is not set on the current node. */
  public static final String NO_REALIZER_BINDING = "y.io.graphml.graph2d.AbstractRealizerSerializer.NO_REALIZER_BINDING";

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
  public boolean canHandle(NodeRealizer realizer, GraphMLWriteContext ctx) {
    // Exact class match: a subclass of the realizer class is not handled here and needs its own
    // serializer.
    return realizer.getClass() == getRealizerClass();
  }

  /** Tells whether the node is an element of this serializer's name and namespace. */
  public boolean canHandle(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return xmlNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && getName().equals(xmlNode.getLocalName())
        && getNamespaceURI().equals(xmlNode.getNamespaceURI());
  }

  /** Writes no attributes. */
  public void writeAttributes(NodeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) {
  }

  /** Writes the Geometry, Fill and BorderStyle elements and the labels. */
  public void write(NodeRealizer r, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException {
    // Geometry is written first, so by the time a NodeLabel is read the realizer already has the
    // frame from the same element.
    writer.writeStartElement(getNamespacePrefix(), "Geometry", getNamespaceURI());
    writer.writeAttribute("x", r.getX());
    writer.writeAttribute("y", r.getY());
    writer.writeAttribute("width", r.getWidth());
    writer.writeAttribute("height", r.getHeight());
    writer.writeEndElement();
    writer.writeStartElement(getNamespacePrefix(), "Fill", getNamespaceURI());
    writeColor(writer, "color", r.getFillColor());
    // Omitted when null; reading a missing color2 gives null again.
    if (r.getFillColor2() != null) {
      writer.writeAttribute("color2", GraphicsSerializationToolkit.valueOf(r.getFillColor2()));
    }
    writer.writeEndElement();
    writer.writeStartElement(getNamespacePrefix(), "BorderStyle", getNamespaceURI());
    writer.writeAttribute("type", GraphicsSerializationToolkit.encodeLineStyle(r.getLineType().getLineStyle()));
    writer.writeAttribute("width", r.getLineType().getLineWidth());
    writeColor(writer, "color", r.getLineColor());
    writer.writeEndElement();
    for (int i = 0; i < r.labelCount(); i++) {
      ctx.serialize(r.getLabel(i));
    }
  }

  /**
   * For null, the named attribute is left out; color() reads a missing attribute as null, so null
   * survives the round trip.
   */
  static void writeColor(XmlWriter writer, String name, java.awt.Color c) {
    if (c == null) {
      writer.writeAttribute("hasColor", "false");
    } else {
      writer.writeAttribute(name, GraphicsSerializationToolkit.valueOf(c));
    }
  }

  /** Reads each child element of the realizer's element through {@link #parseElement}. */
  public void parse(NodeRealizer r, org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) throws GraphMLParseException {
    List children = GraphicsSerializationToolkit.elements(xmlNode);
    for (int i = 0; i < children.size(); i++) {
      parseElement(r, (Element) children.get(i), ctx);
    }
  }

  /** Reads one child element: Geometry, Fill, BorderStyle or NodeLabel; others are ignored. */
  protected void parseElement(NodeRealizer r, Element e, GraphMLParseContext ctx) throws GraphMLParseException {
    String name = e.getLocalName();
    if ("Geometry".equals(name)) {
      // Missing x and y give 0; a missing width or height keeps the realizer's current size.
      r.setFrame(GraphicsSerializationToolkit.number(e, "x", 0), GraphicsSerializationToolkit.number(e, "y", 0),
          GraphicsSerializationToolkit.number(e, "width", r.getWidth()),
          GraphicsSerializationToolkit.number(e, "height", r.getHeight()));
    } else if ("Fill".equals(name)) {
      r.setFillColor(GraphicsSerializationToolkit.color(e, "color"));
      // A Fill without color2 clears any second fill colour.
      r.setFillColor2(GraphicsSerializationToolkit.color(e, "color2"));
    } else if ("BorderStyle".equals(name)) {
      // A missing width gives 1 and a fractional width is truncated by the cast; an unknown type
      // gives the plain style.
      r.setLineType(LineType.getLineType((int) GraphicsSerializationToolkit.number(e, "width", 1),
          GraphicsSerializationToolkit.decodeLineStyle(e.getAttribute("type"))));
      r.setLineColor(GraphicsSerializationToolkit.color(e, "color"));
    } else if ("NodeLabel".equals(name)) {
      NodeLabel label = (NodeLabel) ctx.deserialize(ctx, e, NodeLabel.class);
      // A null result means no handler read the element; it is then skipped.
      if (label != null) {
        // Added before placing, so the label belongs to the realizer when its model parameter is
        // set.
        r.addLabel(label);
        NodeLabelDeserializer.placeLabel(label, e, r);
      }
    }
  }
}
