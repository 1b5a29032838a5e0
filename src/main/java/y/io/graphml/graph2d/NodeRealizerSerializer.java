package y.io.graphml.graph2d;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.NodeRealizer;

/**
 * Writes node realizers of one kind as an XML element and reads them back.
 */
public interface NodeRealizerSerializer {
  /** Returns the local name of the element. */
  String getName();

  /** Returns the preferred prefix of the element's namespace. */
  String getNamespacePrefix();

  /** Returns the namespace of the element. */
  String getNamespaceURI();

  /** Tells whether this serializer writes the realizer. */
  boolean canHandle(NodeRealizer realizer, GraphMLWriteContext ctx);

  /** Tells whether this serializer reads the XML node. */
  boolean canHandle(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx);

  /** Creates the realizer that {@link #parse} then configures. */
  NodeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx);

  /** Writes the attributes of the element opened for the realizer. */
  void writeAttributes(NodeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx);

  /** Writes the content of the element opened for the realizer. */
  void write(NodeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException;

  /** Configures the realizer from the element. */
  void parse(NodeRealizer realizer, org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) throws GraphMLParseException;
}
