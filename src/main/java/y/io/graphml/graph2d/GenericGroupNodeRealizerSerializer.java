package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.NodeRealizer;
import y.view.hierarchy.GenericGroupNodeRealizer;

/**
 * Writes a {@link GenericGroupNodeRealizer} as a GenericGroupNode element: what a GenericNode holds plus the
 * group State (closed, auto resize, closed size) and the border and minimal insets.
 */
public class GenericGroupNodeRealizerSerializer extends GenericNodeRealizerSerializer {
  /** Returns "GenericGroupNode". */
  public String getName() {
    return "GenericGroupNode";
  }

  /** Returns GenericGroupNodeRealizer. */
  public Class getRealizerClass() {
    return GenericGroupNodeRealizer.class;
  }

  /** Returns a new GenericGroupNodeRealizer. */
  public NodeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return new GenericGroupNodeRealizer();
  }

  /** Writes the generic node data, the group state and the insets. */
  public void write(NodeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.write(realizer, writer, ctx);
    GenericGroupNodeRealizer r = (GenericGroupNodeRealizer) realizer;
    writer.writeStartElement(getNamespacePrefix(), "State", getNamespaceURI());
    writer.writeAttribute("closed", String.valueOf(r.isGroupClosed()));
    writer.writeAttribute("autoResize", String.valueOf(r.isAutoResize()));
    writer.writeAttribute("closedWidth", r.getClosedWidth());
    writer.writeAttribute("closedHeight", r.getClosedHeight());
    writer.writeEndElement();
    GraphicsSerializationToolkit.writeInsets(writer, "BorderInsets", r.getBorderInsets());
    GraphicsSerializationToolkit.writeInsets(writer, "MinimalInsets", r.getMinimalInsets());
  }

  /** Reads State, BorderInsets and MinimalInsets, and the generic node elements. */
  protected void parseElement(NodeRealizer realizer, Element e, GraphMLParseContext ctx) throws GraphMLParseException {
    GenericGroupNodeRealizer r = (GenericGroupNodeRealizer) realizer;
    String name = e.getLocalName();
    if ("State".equals(name)) {
      r.setGroupClosed(GraphicsSerializationToolkit.bool(e, "closed", false));
      r.setAutoResize(GraphicsSerializationToolkit.bool(e, "autoResize", false));
      r.setClosedWidth(GraphicsSerializationToolkit.number(e, "closedWidth", r.getClosedWidth()));
      r.setClosedHeight(GraphicsSerializationToolkit.number(e, "closedHeight", r.getClosedHeight()));
    } else if ("BorderInsets".equals(name)) {
      r.setBorderInsets(GraphicsSerializationToolkit.insets(e));
    } else if ("MinimalInsets".equals(name)) {
      r.setMinimalInsets(GraphicsSerializationToolkit.insets(e));
    } else {
      super.parseElement(realizer, e, ctx);
    }
  }
}
