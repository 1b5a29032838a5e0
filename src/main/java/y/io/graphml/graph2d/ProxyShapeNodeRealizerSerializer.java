package y.io.graphml.graph2d;

import java.util.List;

import org.w3c.dom.Element;

import y.io.graphml.input.ChildParseContext;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;

/**
 * Writes a {@link ProxyShapeNodeRealizer} as a ProxyShapeNode element: a Realizers element holding each
 * delegate realizer (written by the context's serializers) and the index of the active one. A proxy without
 * delegates is written like a ShapeNode. Delegates are read without being set on the node.
 */
public class ProxyShapeNodeRealizerSerializer extends ShapeNodeRealizerSerializer {
  /** Returns "ProxyShapeNode". */
  public String getName() {
    return "ProxyShapeNode";
  }

  /** Returns ProxyShapeNodeRealizer. */
  public Class getRealizerClass() {
    return ProxyShapeNodeRealizer.class;
  }

  /** Returns a new ProxyShapeNodeRealizer. */
  public NodeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return new ProxyShapeNodeRealizer();
  }

  /** Writes the delegates and the active index, or the shape node data if there is no delegate. */
  public void write(NodeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException {
    ProxyShapeNodeRealizer r = (ProxyShapeNodeRealizer) realizer;
    // With no delegates there is no Realizers element, and reading it back yields a proxy with no
    // delegates.
    if (r.realizerCount() == 0) {
      super.write(realizer, writer, ctx);
      return;
    }
    writer.writeStartElement(getNamespacePrefix(), "Realizers", getNamespaceURI());
    // The active index is an attribute of Realizers, so it has to be written before any delegate
    // element. If the active delegate is not in the list, nothing is written and reading falls
    // back to index 0.
    for (int i = 0; i < r.realizerCount(); i++) {
      if (r.getRealizer(i) == r.getRealizerDelegate()) {
        writer.writeAttribute("active", i);
      }
    }
    for (int i = 0; i < r.realizerCount(); i++) {
      ctx.serialize(r.getRealizer(i));
    }
    writer.writeEndElement();
  }

  /** Reads the Realizers element, and the shape node elements. */
  protected void parseElement(NodeRealizer realizer, Element e, GraphMLParseContext ctx) throws GraphMLParseException {
    if (!"Realizers".equals(e.getLocalName())) {
      super.parseElement(realizer, e, ctx);
      return;
    }
    ProxyShapeNodeRealizer r = (ProxyShapeNodeRealizer) realizer;
    ChildParseContext child = new ChildParseContext(ctx);
    // The flag is set on a child context only, so the delegates are read unbound while the outer
    // parse keeps its own properties.
    child.setDeserializationProperty(AbstractNodeRealizerSerializer.NO_REALIZER_BINDING, Boolean.TRUE);
    List list = GraphicsSerializationToolkit.elements(e);
    // With no attribute, the first delegate becomes active. An index out of range leaves the
    // active delegate as it was.
    int active = (int) GraphicsSerializationToolkit.number(e, "active", 0);
    for (int i = 0; i < list.size(); i++) {
      NodeRealizer delegate = (NodeRealizer) ctx.deserialize(child, (Element) list.get(i), NodeRealizer.class);
      r.addRealizer(delegate);
      if (i == active) {
        r.setRealizerDelegate(delegate);
      }
    }
  }
}
