/*
 * Serializes a shape node realizer. write first emits the shared node graphics through the
 * superclass, then a Shape element naming the shape type, then a DropShadow element only when a
 * shadow color is set. parseElement is called once per child element; it handles Shape and
 * DropShadow itself and hands every other element to the superclass.
 */
package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.NodeRealizer;
import y.view.ShapeNodeRealizer;

/**
 * Writes a {@link ShapeNodeRealizer} as a ShapeNode element: the common graphics, its Shape and its DropShadow.
 */
public class ShapeNodeRealizerSerializer extends AbstractNodeRealizerSerializer {
  /**
   * Each name's position in this array is the shape type value. write emits SHAPES[type], and
   * parsing maps a name back to its position. For example, "ellipse" is written for type 2 and
   * read back as 2, so reordering the array changes how stored names are read.
   */
  private static final String[] SHAPES = {"rectangle", "roundrectangle", "ellipse", "triangle", "parallelogram",
      "hexagon", "diamond", "octagon", "rectangle3d", "trapezoid", "trapezoid2"};

  /** Returns "ShapeNode". */
  public String getName() {
    return "ShapeNode";
  }

  /** Returns ShapeNodeRealizer. */
  public Class getRealizerClass() {
    return ShapeNodeRealizer.class;
  }

  /** Returns a new ShapeNodeRealizer. */
  public NodeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return new ShapeNodeRealizer();
  }

  /** Writes the common graphics, the shape type and the drop shadow. */
  public void write(NodeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.write(realizer, writer, ctx);
    ShapeNodeRealizer r = (ShapeNodeRealizer) realizer;
    writer.writeStartElement(getNamespacePrefix(), "Shape", getNamespaceURI());
    writer.writeAttribute("type", SHAPES[r.getShapeType()]);
    writer.writeEndElement();
    // A null shadow color means no shadow, so no DropShadow element is written and a later read
    // leaves the realizer's own shadow settings alone.
    if (r.getDropShadowColor() != null) {
      writer.writeStartElement(getNamespacePrefix(), "DropShadow", getNamespaceURI());
      writer.writeAttribute("color", GraphicsSerializationToolkit.valueOf(r.getDropShadowColor()));
      writer.writeAttribute("offsetX", r.getDropShadowOffsetX());
      writer.writeAttribute("offsetY", r.getDropShadowOffsetY());
      writer.writeEndElement();
    }
  }

  /** Reads Shape and DropShadow, and the common elements. */
  protected void parseElement(NodeRealizer realizer, Element e, GraphMLParseContext ctx) throws GraphMLParseException {
    ShapeNodeRealizer r = (ShapeNodeRealizer) realizer;
    if ("Shape".equals(e.getLocalName())) {
      String type = e.getAttribute("type");
      // A byte index covers all 11 names. A type name that matches none of them leaves the
      // realizer's current shape type unchanged.
      for (byte i = 0; i < SHAPES.length; i++) {
        if (SHAPES[i].equals(type)) {
          r.setShapeType(i);
        }
      }
    } else if ("DropShadow".equals(e.getLocalName())) {
      r.setDropShadowColor(GraphicsSerializationToolkit.color(e, "color"));
      // A missing offset falls back to 4. The number read is cast to byte because the realizer's
      // offset setters take bytes.
      r.setDropShadowOffsetX((byte) GraphicsSerializationToolkit.number(e, "offsetX", 4));
      r.setDropShadowOffsetY((byte) GraphicsSerializationToolkit.number(e, "offsetY", 4));
    } else {
      super.parseElement(realizer, e, ctx);
    }
  }
}
