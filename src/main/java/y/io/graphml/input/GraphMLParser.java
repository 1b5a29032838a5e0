/*
 * Reads a GraphML document from a stream into a given graph. It collects every key definition
 * first and asks the registered providers for each key's input handlers. It then walks the
 * document, the graph, and each node with its ports and any nested graph, running those handlers
 * on each element's data in two phases around the element's children. Edge elements are only
 * gathered during the node walk and are created after every node exists, so edge ends can name
 * nodes that appear later. The per-read fields are reset by each parse and are shared with the
 * inner Context, which exposes the lookups, properties and current object to handlers.
 */
package y.io.graphml.input;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.io.graphml.GraphMLHandler;
import y.io.graphml.KeyScope;

/**
 * Reads a GraphML document into a graph with a namespace-aware DOM parser. The input handlers of each key (found
 * through the input handler providers) read the data of the elements in the key's scope. Data of precedence
 * BEFORE_CHILDREN are read before the element's children (for the document, before the whole graph), the others
 * after them. Nodes are created through the {@link GraphElementFactory}; edges after all nodes.
 */
public class GraphMLParser {
  /** The GraphML namespace. */
  public static final String GRAPHML_NS = "http://graphml.graphdrawing.org/xmlns";

  /**
   * Registered implementations, returned by every Context for their type except
   * CreationProperties.
   */
  private final Map lookups = new HashMap();
  private final Map deserializationProperties = new HashMap();
  private final List providers = new ArrayList();
  private final List deserializationHandlers = new ArrayList();
  private final ParseEventHandler parseEventHandler = new ParseEventHandler();
  private GraphElementFactory factory;

  /**
   * Per-read state, replaced at the start of each parse once the XML has been read.
   */
  private Graph graph;
  private List keys;
  private Map nodesById;
  /**
   * Maps each created node to its port names and port objects, which endNode uses to resolve
   * sourceport and targetport.
   */
  private Map portsByNode;
  /**
   * Edge elements from all graph levels, including nested graphs, kept for the second pass after
   * all nodes exist.
   */
  private List edgeElements;

  /** Creates a parser. */
  public GraphMLParser() {
  }

  /** Registers an implementation that the parse contexts return for the type. */
  public void setLookup(Class type, Object implementation) {
    lookups.put(type, implementation);
  }

  /** Adds a provider asked for input handlers for each key definition. */
  public void addInputHandlerProvider(InputHandlerProvider provider) {
    providers.add(provider);
  }

  /** Adds a handler for {@link GraphMLParseContext#deserialize}; handlers added later are asked first. */
  public void addDeserializationHandler(DeserializationHandler handler) {
    deserializationHandlers.add(handler);
  }

  /** Returns the handler of the parse event listeners. */
  public ParseEventHandler getParseEventHandler() {
    return parseEventHandler;
  }

  /** Sets a property that deserializers can read through the contexts. */
  public void setDeserializationProperty(Object key, Object value) {
    deserializationProperties.put(key, value);
  }

  /** Sets the factory that creates the nodes and edges. */
  public void setGraphElementFactory(GraphElementFactory factory) {
    this.factory = factory;
  }

  /**
   * Reads the GraphML document from the stream into the graph.
   * @throws GraphMLParseException if the document is not well-formed or not valid GraphML, or data cannot be read
   */
  public void parse(InputStream in, Graph graph) throws IOException {
    Document doc;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Namespace awareness is needed so that getLocalName and getNamespaceURI in isGraphML return
      // values.
      dbf.setNamespaceAware(true);
      // no external entities or DTDs (a DOCTYPE naming the GraphML DTD is still read); entity expansion is capped
      dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = dbf.newDocumentBuilder();
      // DefaultHandler ignores warnings and recoverable errors, while fatal errors still surface
      // as the SAXException caught below.
      builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
      doc = builder.parse(in);
    } catch (SAXException e) {
      throw new GraphMLParseException("Malformed XML: " + e.getMessage(), e);
    } catch (ParserConfigurationException e) {
      throw new GraphMLParseException("No XML parser: " + e.getMessage(), e);
    }
    this.graph = graph;
    keys = new ArrayList();
    nodesById = new HashMap();
    portsByNode = new HashMap();
    edgeElements = new ArrayList();
    Element root = doc.getDocumentElement();
    if (!isGraphML(root, "graphml")) {
      throw new GraphMLParseException("Root element is not graphml: " + root.getNodeName());
    }
    // At document level there is no current object and no creation properties, so
    // lookup(CreationProperties.class) returns null here.
    Context docContext = new Context(null, null, null);
    // Keys are gathered from all root children before any data is read, so a key declared after
    // the graph element still applies to it.
    for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (isGraphML(n, "key")) {
        Element key = (Element) n;
        required(key, "id");
        QueryInputHandlersEvent event = new QueryInputHandlersEvent(this, key);
        for (int i = 0; i < providers.size(); i++) {
          ((InputHandlerProvider) providers.get(i)).onQueryInputHandler(event);
        }
        // A key is kept even if no provider added a handler, so its data elements are accepted and
        // ignored rather than reported as undefined.
        keys.add(event);
      }
    }
    // Order of the read: document data before children, graph data before children, nodes, edges,
    // graph data after children, then document data after children.
    parseData(root, KeyScope.GRAPHML, docContext, true);
    Element graphElement = child(root, "graph");
    if (graphElement != null) {
      // The graph context's current object is the graph itself.
      Context graphContext = new Context(graph, null, null);
      parseData(graphElement, KeyScope.GRAPH, graphContext, true);
      parseNodes(graphElement, null);
      for (int i = 0; i < edgeElements.size(); i++) {
        parseEdge((Element) edgeElements.get(i));
      }
      parseData(graphElement, KeyScope.GRAPH, graphContext, false);
    }
    parseData(root, KeyScope.GRAPHML, docContext, false);
  }

  private void parseNodes(Element graphElement, Node parent) throws GraphMLParseException {
    for (org.w3c.dom.Node n = graphElement.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (isGraphML(n, "node")) {
        parseNode((Element) n, parent);
      } else if (isGraphML(n, "edge")) {
        edgeElements.add(n);
      }
    }
  }

  /**
   * For example, with handler A of precedence BEFORE_CHILDREN and handler B of precedence DEFAULT,
   * A reads right after the node is created, B after the ports and nested nodes, and only then is
   * onNodeParsed fired.
   */
  private void parseNode(Element element, Node parent) throws GraphMLParseException {
    String id = required(element, "id");
    if (nodesById.containsKey(id)) {
      throw new GraphMLParseException("Duplicate node id " + id);
    }
    CreationProperties properties = new CreationProperties();
    Context ctx = new Context(null, properties, parent);
    // Fires onNodeParsing while the context's current object is still null, so listeners can fill
    // the creation properties before the factory reads them.
    parseEventHandler.fire(0, new ParseEvent(this, ctx, element));
    Node node = factory.createNode(ctx);
    // From here on, data handlers and listeners see the created node as the current object.
    ctx.current = node;
    nodesById.put(id, node);
    parseData(element, KeyScope.NODE, ctx, true);
    Map ports = new HashMap();
    // The node's port map is registered before its ports are read, so every created node has a
    // map, possibly empty.
    portsByNode.put(node, ports);
    for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (isGraphML(n, "port")) {
        CreationProperties portProperties = new CreationProperties();
        // A port context has the owning node as its current object. Ports have no children, so
        // both precedences run back to back.
        Context portContext = new Context(node, portProperties, parent);
        parseData((Element) n, KeyScope.PORT, portContext, true);
        parseData((Element) n, KeyScope.PORT, portContext, false);
        Object port = portProperties.get(CreationPropertyKeys.PORT);
        // The name is recorded even when no handler set a PORT property; an edge naming that port
        // then gets a null port property.
        ports.put(required((Element) n, "name"), port);
        if (port != null) {
          // The node already exists at this point, so the collected port objects only reach code
          // that reads these properties afterwards.
          Collection c = (Collection) properties.get(CreationPropertyKeys.NODE_PORTS);
          if (c == null) {
            properties.put(CreationPropertyKeys.NODE_PORTS, c = new ArrayList());
          }
          c.add(port);
        }
      }
    }
    // Only the first nested graph element is followed. Its nodes get this node as their parent.
    Element nested = child(element, "graph");
    if (nested != null) {
      parseNodes(nested, node);
    }
    parseData(element, KeyScope.NODE, ctx, false);
    parseEventHandler.fire(1, new ParseEvent(this, ctx, element));
  }

  private void parseEdge(Element element) throws GraphMLParseException {
    CreationProperties properties = new CreationProperties();
    Node source = endNode(element, "source", "sourceport", properties, CreationPropertyKeys.SOURCE_PORT);
    Node target = endNode(element, "target", "targetport", properties, CreationPropertyKeys.TARGET_PORT);
    Context ctx = new Context(null, properties, null);
    Edge edge = factory.createEdge(ctx, source, target);
    ctx.current = edge;
    parseData(element, KeyScope.EDGE, ctx, true);
    parseData(element, KeyScope.EDGE, ctx, false);
    // Fires onEdgeParsed once the edge and both phases of its data have been read.
    parseEventHandler.fire(2, new ParseEvent(this, ctx, element));
  }

  private Node endNode(Element edge, String attribute, String portAttribute, CreationProperties properties, String key)
      throws GraphMLParseException {
    String id = required(edge, attribute);
    Node node = (Node) nodesById.get(id);
    if (node == null) {
      throw new GraphMLParseException("Edge " + attribute + " " + id + " is no node");
    }
    // getAttribute returns an empty string for a missing attribute, so an edge without a port
    // attribute sets no port property.
    String port = edge.getAttribute(portAttribute);
    if (port.length() > 0) {
      Map ports = (Map) portsByNode.get(node);
      if (!ports.containsKey(port)) {
        throw new GraphMLParseException("Node " + id + " has no port " + port);
      }
      properties.put(key, ports.get(port));
    }
    return node;
  }

  /** Runs the handlers of the keys of the scope with the given precedence on the element's data. */
  private void parseData(Element element, KeyScope scope, GraphMLParseContext ctx, boolean beforeChildren)
      throws GraphMLParseException {
    // Data elements are keyed by their key attribute. If one element has two data elements for the
    // same key, the later one replaces the earlier.
    Map data = new HashMap();
    for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (isGraphML(n, "data")) {
        data.put(required((Element) n, "key"), n);
      }
    }
    for (int i = 0; i < keys.size(); i++) {
      QueryInputHandlersEvent key = (QueryInputHandlersEvent) keys.get(i);
      Element definition = key.getKeyDefinition();
      // The data element is removed before the scope check, so data whose key exists but has
      // another scope is dropped without an error.
      org.w3c.dom.Node dataNode = (org.w3c.dom.Node) data.remove(definition.getAttribute("id"));
      if (!GraphMLHandler.matchesScope(definition, scope)) {
        continue;
      }
      // Falls back to the key's default element. Only if that is also absent does applyDefault
      // run.
      if (dataNode == null) {
        dataNode = child(definition, "default");
      }
      for (int j = 0; j < key.handlers.size(); j++) {
        InputHandler handler = (InputHandler) key.handlers.get(j);
        // Each handler runs in exactly one of the two calls: BEFORE_CHILDREN handlers when
        // beforeChildren is true, all other precedences when it is false.
        if ((handler.getPrecedence() == ParsePrecedence.BEFORE_CHILDREN) == beforeChildren) {
          if (dataNode != null) {
            handler.parseData(ctx, dataNode);
          } else {
            handler.applyDefault(ctx);
          }
        }
      }
    }
    // Whatever remains has a key attribute that matches no key definition.
    if (!data.isEmpty()) {
      throw new GraphMLParseException("Data for undefined key " + data.keySet().iterator().next());
    }
  }

  /**
   * Accepts elements in the GraphML namespace and elements with no namespace.
   */
  private static boolean isGraphML(org.w3c.dom.Node n, String name) {
    return n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && name.equals(n.getLocalName())
        && (n.getNamespaceURI() == null || GRAPHML_NS.equals(n.getNamespaceURI()));
  }

  private static Element child(Element parent, String name) {
    for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (isGraphML(n, name)) {
        return (Element) n;
      }
    }
    return null;
  }

  /**
   * An attribute that is empty is rejected the same way as one that is missing, since DOM reports
   * both as an empty string.
   */
  private static String required(Element element, String attribute) throws GraphMLParseException {
    String value = element.getAttribute(attribute);
    if (value.length() == 0) {
      throw new GraphMLParseException("Element " + element.getLocalName() + " lacks attribute " + attribute);
    }
    return value;
  }

  /**
   * Each context shares the parser's per-read fields. Node and edge contexts receive their current
   * object only after the factory call.
   */
  private final class Context implements GraphMLParseContext {
    Object current;
    final CreationProperties properties;
    final Node parent;

    Context(Object current, CreationProperties properties, Node parent) {
      this.current = current;
      this.properties = properties;
      this.parent = parent;
    }

    public Object lookup(Class type) {
      return type == CreationProperties.class ? properties : lookups.get(type);
    }

    public Graph getGraph() {
      return graph;
    }

    public Object getCurrentObject() {
      return current;
    }

    public Node getParentNode() {
      return parent;
    }

    /**
     * Handlers are asked from the last added to the first, and the loop stops at the first one
     * that marks the event handled. The given ctx, not this context, is passed on to them.
     */
    public Object deserialize(GraphMLParseContext ctx, org.w3c.dom.Node xmlNode, Class targetType)
        throws GraphMLParseException {
      DeserializationEvent event = new DeserializationEvent(GraphMLParser.this, ctx, xmlNode, targetType);
      for (int i = deserializationHandlers.size() - 1; i >= 0 && !event.isHandled(); i--) {
        ((DeserializationHandler) deserializationHandlers.get(i)).onHandleDeserialization(event);
      }
      if (!event.isHandled()) {
        throw new GraphMLParseException("No deserializer for " + xmlNode.getNodeName());
      }
      return event.getResult();
    }

    public Object getDeserializationProperty(Object key) {
      return deserializationProperties.get(key);
    }
  }
}
