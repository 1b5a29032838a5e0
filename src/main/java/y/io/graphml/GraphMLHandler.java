package y.io.graphml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphElementFactory;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParser;
import y.io.graphml.output.GraphMLWriter;
import y.io.graphml.output.SerializationHandler;

/**
 * Writes a graph to GraphML and reads it back. Subclasses configure the writer and the parser through
 * the protected hooks, which {@link #write(Graph, OutputStream)} and {@link #read(Graph, InputStream)} call in turn.
 */
public class GraphMLHandler {
  private final List serializationHandlers = new ArrayList();
  private final List deserializationHandlers = new ArrayList();

  /** Creates a new handler. */
  public GraphMLHandler() {
  }

  /**
   * Writes the graph as GraphML to the stream.
   * @throws y.io.graphml.output.GraphMLWriteException if some data cannot be written
   */
  public void write(Graph graph, OutputStream out) throws IOException {
    GraphMLWriter writer = createGraphMLWriter(graph);
    configureLookup(graph, writer);
    configureSerializationProperties(graph, writer);
    configureOutputHandlers(graph, writer);
    writer.write(graph, out);
  }

  /**
   * Reads GraphML from the stream and adds its elements to the graph.
   * @throws y.io.graphml.input.GraphMLParseException if the input is not well-formed or not valid GraphML
   */
  public void read(Graph graph, InputStream in) throws IOException {
    GraphMLParser parser = createGraphMLParser(graph);
    configureLookup(graph, parser);
    configureDeserializationProperties(graph, parser);
    configureInputHandlers(graph, parser);
    parser.setGraphElementFactory(createGraphElementFactory(parser, graph));
    parser.parse(in, graph);
  }

  /** Creates the writer, knowing the serialization handlers of this handler. */
  protected GraphMLWriter createGraphMLWriter(Graph graph) {
    GraphMLWriter writer = new GraphMLWriter();
    for (int i = 0; i < serializationHandlers.size(); i++) {
      writer.addSerializationHandler((SerializationHandler) serializationHandlers.get(i));
    }
    return writer;
  }

  /** Creates the parser, knowing the deserialization handlers of this handler. */
  protected GraphMLParser createGraphMLParser(Graph graph) {
    GraphMLParser parser = new GraphMLParser();
    for (int i = 0; i < deserializationHandlers.size(); i++) {
      parser.addDeserializationHandler((DeserializationHandler) deserializationHandlers.get(i));
    }
    return parser;
  }

  /** Hook to register lookup implementations on the writer. Does nothing by default. */
  protected void configureLookup(Graph graph, GraphMLWriter writer) {
  }

  /** Hook to register lookup implementations on the parser. Does nothing by default. */
  protected void configureLookup(Graph graph, GraphMLParser parser) {
  }

  /** Hook to register output handler providers. Does nothing by default. */
  protected void configureOutputHandlers(Graph graph, GraphMLWriter writer) {
  }

  /** Hook to register input handler providers. Does nothing by default. */
  protected void configureInputHandlers(Graph graph, GraphMLParser parser) {
  }

  /** Hook to set serialization properties. Does nothing by default. */
  protected void configureSerializationProperties(Graph graph, GraphMLWriter writer) {
  }

  /** Hook to set deserialization properties. Does nothing by default. */
  protected void configureDeserializationProperties(Graph graph, GraphMLParser parser) {
  }

  /** Creates the factory for the nodes and edges read; by default it creates them on the graph itself. */
  protected GraphElementFactory createGraphElementFactory(GraphMLParser parser, final Graph graph) {
    return new GraphElementFactory() {
      public Node createNode(GraphMLParseContext ctx) {
        return graph.createNode();
      }

      public Edge createEdge(GraphMLParseContext ctx, Node source, Node target) {
        return graph.createEdge(source, target);
      }
    };
  }

  /** Adds a handler that writes items; handlers added later are asked first. */
  public void addSerializationHandler(SerializationHandler handler) {
    serializationHandlers.add(handler);
  }

  /** Adds a handler that reads items; handlers added later are asked first. */
  public void addDeserializationHandler(DeserializationHandler handler) {
    deserializationHandlers.add(handler);
  }

  /** Tells whether the key definition applies to the scope: its <code>for</code> is the scope's name, "all" or missing. */
  public static boolean matchesScope(Element keyDefinition, KeyScope scope) {
    String s = keyDefinition.getAttribute("for");
    return s.length() == 0 || "all".equals(s) || scope.getName().equals(s);
  }
}
