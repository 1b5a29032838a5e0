/*
 * Serializes a graph to GraphML in one pass. write asks each registered provider for output
 * handlers and writes one key per handler with id d0, d1 and so on. It then writes the
 * document-level data, the top-level graph and the trailing document data. Nodes are written
 * recursively, nested inside their group node when a HierarchySupport is registered. Each node and
 * port gets an id that is stored so the edges, written last at top level, can refer to them. The
 * inner Context holds the current object that handlers read, and each step sets it before calling
 * writeData.
 */
package y.io.graphml.output;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.io.graphml.KeyScope;

/**
 * Writes a graph as a GraphML document: the keys of the output handlers, the nodes (group nodes with nested graphs
 * if a {@link HierarchySupport} is looked up), their ports (if a {@link PortProvider} is looked up), the edges, and
 * each element's data.
 */
public class GraphMLWriter {
  /** The GraphML namespace. */
  public static final String GRAPHML_NS = "http://graphml.graphdrawing.org/xmlns";

  private final Map lookups = new HashMap();
  private final Map serializationProperties = new HashMap();
  private final List providers = new ArrayList();
  private final List serializationHandlers = new ArrayList();
  private final WriteEventHandler writeEventHandler = new WriteEventHandler();

  /**
   * Per-write state: the context, the handlers collected for this write, the ids given to nodes
   * and ports, and the node id counter. write reassigns all four at its start.
   */
  private Context ctx;
  private QueryOutputHandlersEvent handlers;
  private Map ids;
  private int nodeCount;

  /** Creates a writer. */
  public GraphMLWriter() {
  }

  /** Registers an implementation that the write context returns for the type. */
  public void setLookup(Class type, Object implementation) {
    lookups.put(type, implementation);
  }

  /** Adds a provider asked for output handlers when a write starts. */
  public void addOutputHandlerProvider(OutputHandlerProvider provider) {
    providers.add(provider);
  }

  /** Adds a handler for {@link GraphMLWriteContext#serialize}; handlers added later are asked first. */
  public void addSerializationHandler(SerializationHandler handler) {
    serializationHandlers.add(handler);
  }

  /** Returns the handler of the write event listeners. */
  public WriteEventHandler getWriteEventHandler() {
    return writeEventHandler;
  }

  /** Sets a property that serializers can read through the context. */
  public void setSerializationProperty(Object key, Object value) {
    serializationProperties.put(key, value);
  }

  /** Writes the graph as GraphML (UTF-8) to the stream. */
  public void write(Graph graph, OutputStream out) throws IOException {
    DirectXmlWriter xml = new DirectXmlWriter(new OutputStreamWriter(out, "UTF-8"));
    ctx = new Context(graph, xml);
    ids = new HashMap();
    nodeCount = 0;
    handlers = new QueryOutputHandlersEvent(this, ctx);
    // Providers are asked in registration order. The order in which handlers are added fixes their
    // key ids, because writeKey(i) names handler i "d" + i and writeData refers back to that id.
    for (int i = 0; i < providers.size(); i++) {
      ((OutputHandlerProvider) providers.get(i)).onQueryOutputHandler(handlers);
    }
    xml.writeStartElement("", "graphml", GRAPHML_NS);
    for (int i = 0; i < handlers.handlers.size(); i++) {
      writeKey(i);
    }
    writeData(KeyScope.GRAPHML, false);
    writeGraph("G", null);
    // Clears the current object so the document-level handlers after the graph see null rather
    // than the graph that writeGraph left there.
    ctx.current = null;
    writeData(KeyScope.GRAPHML, true);
    xml.writeEndElement();
    xml.writeEndDocument();
  }

  private void writeKey(int i) {
    OutputHandler handler = (OutputHandler) handlers.handlers.get(i);
    XmlWriter xml = ctx.getWriter();
    xml.writeStartElement("key", GRAPHML_NS);
    xml.writeAttribute("id", "d" + i);
    boolean hasFor = false;
    for (Iterator it = handler.getKeyDefinitionAttributes().iterator(); it.hasNext();) {
      GraphMLXmlAttribute a = (GraphMLXmlAttribute) it.next();
      // A handler's own unqualified "for" attribute takes precedence. Otherwise the name of the
      // scope the handler was registered with is written.
      hasFor |= a.getNamespaceURI() == null && "for".equals(a.getName());
      ((DirectXmlWriter) xml).writeAttribute(a.getName(), a.getNamespaceURI(), a.getValue());
    }
    if (!hasFor) {
      xml.writeAttribute("for", ((KeyScope) handlers.scopes.get(i)).getName());
    }
    handler.writeKeyDefinitionContent(ctx);
    xml.writeEndElement();
  }

  private void writeData(KeyScope scope, boolean afterChildren) throws GraphMLWriteException {
    XmlWriter xml = ctx.getWriter();
    for (int i = 0; i < handlers.handlers.size(); i++) {
      OutputHandler handler = (OutputHandler) handlers.handlers.get(i);
      // Each handler writes in exactly one of an element's two passes: AFTER_CHILDREN handlers
      // when afterChildren is true, all others when it is false. A handler that reports a default
      // value for the current object gets no data element.
      if (handlers.scopes.get(i) == scope && (handler.getPrecedence() == WritePrecedence.AFTER_CHILDREN) == afterChildren
          && !handler.isDefaultValue(ctx)) {
        xml.writeStartElement("data", GRAPHML_NS);
        xml.writeAttribute("key", "d" + i);
        for (Iterator it = handler.getDataTagAttributes().iterator(); it.hasNext();) {
          GraphMLXmlAttribute a = (GraphMLXmlAttribute) it.next();
          ((DirectXmlWriter) xml).writeAttribute(a.getName(), a.getNamespaceURI(), a.getValue());
        }
        // The handler writes its value inside the open data element, reading ctx.current to know
        // which element it belongs to.
        handler.writeValue(ctx);
        xml.writeEndElement();
      }
    }
  }

  private void writeGraph(String id, Node parent) throws GraphMLWriteException {
    XmlWriter xml = ctx.getWriter();
    HierarchySupport hierarchy = (HierarchySupport) ctx.lookup(HierarchySupport.class);
    xml.writeStartElement("graph", GRAPHML_NS);
    xml.writeAttribute("id", id);
    xml.writeAttribute("edgedefault", "directed");
    // Only the top-level graph writes graph-scoped data and edges. Nested graphs hold just their
    // child nodes, so each edge is written once, after every node id has been assigned.
    if (parent == null) {
      ctx.current = ctx.graph;
      writeData(KeyScope.GRAPH, false);
    }
    // With hierarchy support, the top level asks getChildren with a null parent. Without it, all
    // nodes are written flat into the top-level graph.
    NodeCursor nc = hierarchy != null ? hierarchy.getChildren(parent) : ctx.graph.nodes();
    for (; nc.ok(); nc.next()) {
      writeNode(nc.node(), hierarchy);
    }
    if (parent == null) {
      for (EdgeCursor ec = ctx.graph.edges(); ec.ok(); ec.next()) {
        writeEdge(ec.edge());
      }
      // Resets current to the graph because writing the nodes and edges replaced it.
      ctx.current = ctx.graph;
      writeData(KeyScope.GRAPH, true);
    }
    xml.writeEndElement();
  }

  private void writeNode(Node node, HierarchySupport hierarchy) throws GraphMLWriteException {
    XmlWriter xml = ctx.getWriter();
    // Node ids come from one counter across all nesting levels, for example n0, n1, n2, whichever
    // graph a node sits in.
    String id = "n" + nodeCount++;
    ids.put(node, id);
    xml.writeStartElement("node", GRAPHML_NS);
    xml.writeAttribute("id", id);
    ctx.current = node;
    writeEventHandler.fireNodeWriting(new WriteEvent(this, ctx));
    writeData(KeyScope.NODE, false);
    PortProvider ports = (PortProvider) ctx.lookup(PortProvider.class);
    if (ports != null) {
      Collection c = ports.getPorts(node, ctx);
      int i = 0;
      for (Iterator it = c.iterator(); it.hasNext(); i++) {
        Object port = it.next();
        // Port names restart at p0 for each node. ids maps the port object to its name so
        // writeEdge can emit sourceport and targetport. Both data passes run back to back because
        // a port has no children.
        ids.put(port, "p" + i);
        xml.writeStartElement("port", GRAPHML_NS);
        xml.writeAttribute("name", "p" + i);
        ctx.current = port;
        writeData(KeyScope.PORT, false);
        writeData(KeyScope.PORT, true);
        xml.writeEndElement();
      }
    }
    if (hierarchy != null && hierarchy.isGroupNode(node)) {
      // A group's nested graph is given the node id plus a colon, for example n3:, and its nodes
      // continue the global node numbering.
      writeGraph(id + ":", node);
    }
    // Port and nested-node writing replaced the current object, so the node is restored before its
    // after-children data.
    ctx.current = node;
    writeData(KeyScope.NODE, true);
    xml.writeEndElement();
  }

  private void writeEdge(Edge edge) throws GraphMLWriteException {
    XmlWriter xml = ctx.getWriter();
    xml.writeStartElement("edge", GRAPHML_NS);
    // Edge ids come from the edge index rather than a counter. The source and target ids were
    // stored when the nodes were written.
    xml.writeAttribute("id", "e" + edge.index());
    xml.writeAttribute("source", (String) ids.get(edge.source()));
    xml.writeAttribute("target", (String) ids.get(edge.target()));
    PortProvider ports = (PortProvider) ctx.lookup(PortProvider.class);
    if (ports != null) {
      Object port = ports.getSourcePort(edge, ctx);
      if (port != null) {
        xml.writeAttribute("sourceport", (String) ids.get(port));
      }
      port = ports.getTargetPort(edge, ctx);
      if (port != null) {
        xml.writeAttribute("targetport", (String) ids.get(port));
      }
    }
    ctx.current = edge;
    writeData(KeyScope.EDGE, false);
    writeData(KeyScope.EDGE, true);
    xml.writeEndElement();
  }

  private final class Context implements GraphMLWriteContext {
    final Graph graph;
    final XmlWriter writer;
    Object current;

    Context(Graph graph, XmlWriter writer) {
      this.graph = graph;
      this.writer = writer;
    }

    public XmlWriter getWriter() {
      return writer;
    }

    public Object lookup(Class type) {
      return lookups.get(type);
    }

    public Graph getGraph() {
      return graph;
    }

    public Object getCurrentObject() {
      return current;
    }

    public void serialize(Object item) throws GraphMLWriteException {
      SerializationEvent event = new SerializationEvent(GraphMLWriter.this, this, item);
      // Handlers are tried newest first, and the loop stops at the first one that marks the event
      // handled. If none does, SerializationNotSupportedException is thrown.
      for (int i = serializationHandlers.size() - 1; i >= 0 && !event.isHandled(); i--) {
        ((SerializationHandler) serializationHandlers.get(i)).onHandleSerialization(event);
      }
      if (!event.isHandled()) {
        throw new SerializationNotSupportedException("No serializer for " + item);
      }
    }

    public Object getSerializationProperty(Object key) {
      return serializationProperties.get(key);
    }
  }
}
