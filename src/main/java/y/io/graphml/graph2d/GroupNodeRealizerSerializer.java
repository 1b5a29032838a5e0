package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.NodeRealizer;
import y.view.hierarchy.GroupNodeRealizer;

/**
 * Writes a {@link GroupNodeRealizer} as a GroupNode element: what a ShapeNode holds plus the group State
 * (closed, auto bounds) and the border insets.
 */
public class GroupNodeRealizerSerializer extends ShapeNodeRealizerSerializer {
  /** Returns "GroupNode". */
  public String getName() {
    return "GroupNode";
  }

  /** Returns GroupNodeRealizer. */
  public Class getRealizerClass() {
    return GroupNodeRealizer.class;
  }

  /** Returns a new GroupNodeRealizer. */
  public NodeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return new GroupNodeRealizer();
  }

  /** Writes the shape node data, the group state and the border insets. */
  public void write(NodeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.write(realizer, writer, ctx);
    GroupNodeRealizer r = (GroupNodeRealizer) realizer;
    writer.writeStartElement(getNamespacePrefix(), "State", getNamespaceURI());
    writer.writeAttribute("closed", String.valueOf(r.isGroupClosed()));
    writer.writeAttribute("autoBoundsEnabled", String.valueOf(r.isAutoBoundsEnabled()));
    writer.writeEndElement();
    GraphicsSerializationToolkit.writeInsets(writer, "BorderInsets", r.getBorderInsets());
  }

  /** Reads State and BorderInsets, and the shape node elements. */
  protected void parseElement(NodeRealizer realizer, Element e, GraphMLParseContext ctx) throws GraphMLParseException {
    GroupNodeRealizer r = (GroupNodeRealizer) realizer;
    if ("State".equals(e.getLocalName())) {
      r.setGroupClosed(GraphicsSerializationToolkit.bool(e, "closed", false));
      r.setAutoBoundsEnabled(GraphicsSerializationToolkit.bool(e, "autoBoundsEnabled", true));
    } else if ("BorderInsets".equals(e.getLocalName())) {
      r.setBorderInsets(GraphicsSerializationToolkit.insets(e));
    } else {
      super.parseElement(realizer, e, ctx);
    }
  }
}
