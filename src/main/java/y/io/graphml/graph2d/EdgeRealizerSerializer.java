package y.io.graphml.graph2d;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.EdgeRealizer;

/**
 * Writes edge realizers of one kind as an XML element and reads them back.
 */
public interface EdgeRealizerSerializer {
  /** Returns the local name of the element. */
  String getName();

  /** Returns the preferred prefix of the element's namespace. */
  String getNamespacePrefix();

  /** Returns the namespace of the element. */
  String getNamespaceURI();

  /** Tells whether this serializer writes the realizer. */
  boolean canHandle(EdgeRealizer realizer, GraphMLWriteContext ctx);

  /** Tells whether this serializer reads the XML node. */
  boolean canHandle(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx);

  /** Creates the realizer that {@link #parse} then configures. */
  EdgeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx);

  /** Writes the attributes of the element opened for the realizer. */
  void writeAttributes(EdgeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx);

  /** Writes the content of the element opened for the realizer. */
  void write(EdgeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException;

  /** Configures the realizer from the element. */
  void parse(EdgeRealizer realizer, org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) throws GraphMLParseException;
}
