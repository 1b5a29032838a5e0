/*
 * Extends the base GraphML handler so Graph2D graphs are read and written with their realizers,
 * node ports, group and folder markings and a shared block of embedded resources. The constructor
 * fills two ordered chains of node and edge realizer serializers and registers serialization and
 * deserialization handlers that walk those chains, using the first serializer whose canHandle
 * accepts the realizer or XML node, with fallback serializers for realizers no chain entry takes.
 * The configure and create hooks install per-run state: lookups for hierarchy support, resource
 * registries and type name mapping, input and output handlers for realizer, port and resource
 * data, and listeners that turn the folder type attribute into creation properties and bind parsed
 * ports after each node or edge. On output, resources are registered while elements are written
 * and emitted afterwards as numbered Resource elements; on input, Resource elements are recorded
 * by id and deserialized lazily when first requested.
 */
package y.io.graphml.graph2d;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import y.base.Edge;
import y.base.Graph;
import y.io.YGFIOHandler;
import y.io.graphml.Base64;
import y.io.graphml.GraphMLHandler;
import y.io.graphml.KeyScope;
import y.io.graphml.NameMapper;
import y.io.graphml.input.ChildParseContext;
import y.io.graphml.input.CreationProperties;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphElementFactory;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.GraphMLParser;
import y.io.graphml.input.InputHandler;
import y.io.graphml.input.InputHandlerProvider;
import y.io.graphml.input.ParseEvent;
import y.io.graphml.input.ParseEventListenerAdapter;
import y.io.graphml.input.ParsePrecedence;
import y.io.graphml.input.QueryInputHandlersEvent;
import y.io.graphml.input.XPathUtils;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.GraphMLWriter;
import y.io.graphml.output.GraphMLXmlAttribute;
import y.io.graphml.output.HierarchySupport;
import y.io.graphml.output.OutputHandler;
import y.io.graphml.output.OutputHandlerProvider;
import y.io.graphml.output.PortProvider;
import y.io.graphml.output.QueryOutputHandlersEvent;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.SerializationNotSupportedException;
import y.io.graphml.output.WriteEvent;
import y.io.graphml.output.WriteEventListenerAdapter;
import y.io.graphml.output.WritePrecedence;
import y.io.graphml.output.XmlWriter;
import y.util.D;
import y.view.AutoRotationSliderEdgeLabelModel;
import y.view.EdgeRealizer;
import y.view.GenericEdgeRealizer;
import y.view.GenericNodeRealizer;
import y.view.Graph2D;
import y.view.NodePort;
import y.view.NodeRealizer;
import y.view.NodeScaledPortLocationModel;
import y.view.PortLabelModel;
import y.view.hierarchy.HierarchyManager;
import y.view.tabular.TableStyle;

/**
 * GraphML handler with <code>{@link y.view.Graph2D}</code>-specific support for
 * node and edge realizers, node ports, group and folder nodes and embedded resources.
 */
public class Graph2DGraphMLHandler extends GraphMLHandler {
  /**
   * Configuration key.
   */
  static final String extNamespaceKey = "y.io.graphml.graph2d.Graph2DConstants.YFILES_EXT_NS";
 
  /**
   * Node realizer serializers in probing order; the handlers registered by the constructor read
   * this field on every event, so later add and remove calls change which serializer wins. The
   * first serializer whose canHandle returns true is used and the rest are skipped.
   */
  private List/*<NodeRealizerSerializer>*/ nodeRealizerSerializers;
  /**
   * Edge counterpart of the node chain, probed front to back in the same way.
   */
  private List/*<EdgeRealizerSerializer>*/ edgeRealizerSerializers;

  /**
   * Besides the base lookups, gives the writer a hierarchy support when the graph has a hierarchy
   * manager, a resource registry and a name mapper that encodes type names.
   */
  protected void configureLookup(Graph graph, GraphMLWriter writer) {
    super.configureLookup(graph, writer);
    HierarchySupport support = createHierarchySupport(graph, writer);
    if (support != null) {
      writer.setLookup(HierarchySupport.class, support);
    }
    // A new registry on each call, so its id counter starts again at 1 and no resources carry over
    // from an earlier call.
    writer.setLookup(ResourceSerializationHandler.class, new ResourceSerializationRegistry());
    writer.setLookup(NameMapper.class, new EncodingNameMapper());
  }

  /**
   * Returns a HierarchyManager-backed support only for a Graph2D that has a hierarchy manager; for
   * any other graph it returns null and configureLookup then registers no HierarchySupport.
   */
  protected HierarchySupport createHierarchySupport(Graph graph, GraphMLWriter writer) {
    if (graph instanceof Graph2D) {
      HierarchyManager manager = HierarchyManager.getInstance(graph);
      if (manager != null) {
        return new HierarchyManagerBasedHierarchySupport(manager);
      }
    }
    return null;
  }

  /** Creates a new Graph2DGraphMLHandler instance. */
  public Graph2DGraphMLHandler() {
    // Both chains must exist before configureDefaultRealizerSerializers runs, since it inserts
    // into them; the handlers added next keep reading these fields through the enclosing instance.
    this.nodeRealizerSerializers = new LinkedList/*<NodeRealizerSerializer>*/();
    this.edgeRealizerSerializers = new LinkedList/*<EdgeRealizerSerializer>*/();
    configureDefaultRealizerSerializers();
    addSerializationHandlers();
    addDeserializationHandlers();
  }

  /**
   * Input handlers are offered per key definition; every provider below builds a fresh handler for
   * each query and adds it only if the event is not yet handled and the handler accepts the key.
   * The realizer, port and postprocessor handlers are installed only for a Graph2D, the resources
   * handler for every graph.
   */
  protected void configureInputHandlers(Graph graph, GraphMLParser parser) {
    super.configureInputHandlers(graph, parser);
    if (graph instanceof Graph2D) {
      parser.addInputHandlerProvider(new InputHandlerProvider() {
        public void onQueryInputHandler(QueryInputHandlersEvent event) {
          Element keyDefinition = event.getKeyDefinition();
          PostprocessorInputHandler handler = new PostprocessorInputHandler();
          // The postprocessor handler is limited to keys whose scope matches graph, on top of its
          // own acceptKey test.
          if (!event.isHandled() &&
                  GraphMLHandler.matchesScope(keyDefinition, KeyScope.GRAPH) &&
                  handler.acceptKey(keyDefinition.getAttributes())) {
            event.addInputHandler(handler);
          }
        }
      });

      parser.addInputHandlerProvider(new InputHandlerProvider() {
        public void onQueryInputHandler(QueryInputHandlersEvent event) {
          Element keyDefinition = event.getKeyDefinition();
          ReadEdgeRealizerHandler handler = new ReadEdgeRealizerHandler();
          if (!event.isHandled() &&  handler.acceptKey(keyDefinition)) {
            event.addInputHandler(handler);
          }
        }
      });

      parser.addInputHandlerProvider(new InputHandlerProvider() {
        public void onQueryInputHandler(QueryInputHandlersEvent event) {
          Element keyDefinition = event.getKeyDefinition();
          ReadNodeRealizerHandler handler = new ReadNodeRealizerHandler();
          if (!event.isHandled() &&  handler.acceptKey(keyDefinition)) {
            event.addInputHandler(handler);
          }
        }
      });

      parser.addInputHandlerProvider(new InputHandlerProvider() {
        public void onQueryInputHandler(QueryInputHandlersEvent event) {

          // The three port readers are tried in turn against the same key; each later reader is
          // only considered while the event is still unhandled after the earlier ones.
          NodePortGraphicsReader nodePortGraphicsReader = new
                  NodePortGraphicsReader();
          if (!event.isHandled() &&  nodePortGraphicsReader.acceptKey(event.getKeyDefinition())) {
            event.addInputHandler(nodePortGraphicsReader);
          }

          NodePortGeometryReader nodePortGeometryReader = new
                  NodePortGeometryReader();
          if (!event.isHandled() &&  nodePortGeometryReader.acceptKey(event.getKeyDefinition())) {
            event.addInputHandler(nodePortGeometryReader);
          }

          NodePortUserDataReader nodePortUserDataReader = new
                  NodePortUserDataReader();
          if (!event.isHandled() &&  nodePortUserDataReader.acceptKey(event.getKeyDefinition())) {
            event.addInputHandler(nodePortUserDataReader);
          }
        }
      });
    }
    // Registered for any graph type, so resource blocks are read even when the target is not a
    // Graph2D.
    parser.addInputHandlerProvider(new InputHandlerProvider() {
      public void onQueryInputHandler(QueryInputHandlersEvent event) {
        Element keyDefinition = event.getKeyDefinition();
        ResourcesInputHandler handler = new ResourcesInputHandler();
        if (!event.isHandled() && handler.acceptKey(keyDefinition)) {
          event.addInputHandler(handler);
        }
      }
    });
  }

  /**
   * Realizer and port output handlers are added for a Graph2D only, each bound to its key scope;
   * the resources handler is added whenever the write context can look up a
   * ResourceSerializationHandler, which the writer-side configureLookup supplies.
   */
  protected void configureOutputHandlers(Graph graph, GraphMLWriter writer) {
    super.configureOutputHandlers(graph, writer);
    if (graph instanceof Graph2D) {
      writer.addOutputHandlerProvider(new OutputHandlerProvider() {
        public void onQueryOutputHandler(QueryOutputHandlersEvent event) {
          event.addOutputHandler(new WriteNodeRealizerHandler(), KeyScope.NODE);
        }
      });
      writer.addOutputHandlerProvider(new OutputHandlerProvider() {
        public void onQueryOutputHandler(QueryOutputHandlersEvent event) {
          event.addOutputHandler(new WriteEdgeRealizerHandler(), KeyScope.EDGE);
        }
      });
      writer.addOutputHandlerProvider(new OutputHandlerProvider() {
        public void onQueryOutputHandler(QueryOutputHandlersEvent event) {
          event.addOutputHandler(new NodePortGraphicsWriter(), KeyScope.PORT);
          event.addOutputHandler(new NodePortGeometryWriter(), KeyScope.PORT);
          event.addOutputHandler(new NodePortUserDataWriter(), KeyScope.PORT);
        }
      });
    }
    writer.addOutputHandlerProvider(new OutputHandlerProvider() {
      public void onQueryOutputHandler(QueryOutputHandlersEvent event) {
        // Checked at query time against the context, so replacing or removing that lookup also
        // drops the resources data block.
        Object rh = event.getContext().lookup(ResourceSerializationHandler.class);
        if (rh != null) {
          event.addOutputHandler(new ResourcesOutputHandler(), KeyScope.GRAPHML);
        }
      }
    });
  }

  /**
   * Registers fixed handlers for label models, port location models and table styles, then
   * fallback node and edge handlers, then the handlers that walk the two serializer chains. Each
   * realizer handler creates the realizer, binds it to the current node or edge when allowed,
   * parses it and sets it as the event result.
   */
  private void addDeserializationHandlers() {
    super.addDeserializationHandler(new NodeScaledPortLocationModel.Handler());
    super.addDeserializationHandler(new NodeLabelDeserializer());
    super.addDeserializationHandler(new EdgeLabelDeserializer());
    super.addDeserializationHandler(new EdgeLabelDeserializer.RotatedDiscreteEdgeLabelModelDeserializer());
    super.addDeserializationHandler(new EdgeLabelDeserializer.RotatedSliderEdgeLabelModelDeserializer());
    super.addDeserializationHandler(new TableStyle.SimpleStyleDeserializer());
    super.addDeserializationHandler(new PortLabelModel.Handler());
    super.addDeserializationHandler(new AutoRotationSliderEdgeLabelModel.Handler());

    super.addDeserializationHandler(new DeserializationHandler() {
      public void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException {
        GraphMLParseContext ctx = event.getContext();
        Node dataNode = event.getXmlNode();
        ChildParseContext childContext = new ChildParseContext(ctx);
        // The fallback also applies whenever the target type is NodeRealizer and the
        // ignore-unknown-realizers property is set, even if its canHandle rejects the XML; since
        // configureDeserializationProperties enables that property, such a request reaching this
        // handler is served by the fallback.
        NodeRealizerSerializer fallbackSerializer = FallbackNodeRealizerSerializer.getInstance();
        if ((event.getTargetType() == NodeRealizer.class &&
             GraphicsSerializationToolkit.getBooleanDeserializationProperty(ctx, "y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS"))
             || fallbackSerializer.canHandle(dataNode, childContext)) {
          // The realizer is attached to the node before parse runs, unless the child context
          // carries the no-binding property, and only when the current object is a node of a
          // Graph2D.
          NodeRealizer realizer = fallbackSerializer.createRealizerInstance(dataNode, childContext);
          Object ctxObject = ctx.getCurrentObject();
          Graph graph = ctx.getGraph();
          if (GraphicsSerializationToolkit.getBooleanDeserializationProperty(childContext, AbstractNodeRealizerSerializer.NO_REALIZER_BINDING) == false) {
            if ( ctxObject instanceof y.base.Node &&
                   graph instanceof Graph2D )
            {
              y.base.Node node = (y.base.Node)ctxObject;
              ((Graph2D) graph).setRealizer(node, realizer);
            }
          }
          fallbackSerializer.parse(realizer, dataNode, childContext);
          event.setResult(realizer);
        }
      }
    });

    super.addDeserializationHandler(new DeserializationHandler() {
      public void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException {
        GraphMLParseContext ctx = event.getContext();
        Node dataNode = event.getXmlNode();
        ChildParseContext childContext = new ChildParseContext(ctx);
        // Same rule as the node fallback, keyed on a requested EdgeRealizer type and binding to
        // the current edge.
        EdgeRealizerSerializer fallbackSerializer = FallbackEdgeRealizerSerializer.getInstance();
        if ((event.getTargetType() == EdgeRealizer.class &&
             GraphicsSerializationToolkit.getBooleanDeserializationProperty(ctx, "y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS"))
             || fallbackSerializer.canHandle(dataNode, childContext)) {
          EdgeRealizer realizer = fallbackSerializer.createRealizerInstance(dataNode, childContext);
          Object ctxObject = ctx.getCurrentObject();
          Graph graph = ctx.getGraph();
          if (GraphicsSerializationToolkit.getBooleanDeserializationProperty(childContext, AbstractEdgeRealizerSerializer.NO_REALIZER_BINDING) == false) {
            if ( ctxObject instanceof Edge &&
                   graph instanceof Graph2D )
            {
              Edge edge = (Edge)ctxObject;
              ((Graph2D) graph).setRealizer( edge, realizer);
            }
          }
          fallbackSerializer.parse(realizer, dataNode, childContext);
          event.setResult(realizer);
        }
      }
    });

    super.addDeserializationHandler(new DeserializationHandler() {
      public void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException {
        GraphMLParseContext ctx = event.getContext();
        Node dataNode = event.getXmlNode();
        ChildParseContext childContext = new ChildParseContext(ctx);
        // Walks the node chain front to back; the break after a match means at most one serializer
        // creates and parses the realizer, and if none matches this handler sets no result.
        Iterator iterator = nodeRealizerSerializers.iterator();
        while (iterator.hasNext()) {
          NodeRealizerSerializer serializer = (NodeRealizerSerializer)iterator.next();
          if (serializer.canHandle(dataNode, childContext)) {
            NodeRealizer realizer = serializer.createRealizerInstance(dataNode, childContext);
            Object ctxObject = ctx.getCurrentObject();
            Graph graph = ctx.getGraph();
            // Same binding rule as the fallback: the realizer is set on the node before parsing
            // unless the no-binding property suppresses it.
            if (GraphicsSerializationToolkit.getBooleanDeserializationProperty(childContext, AbstractNodeRealizerSerializer.NO_REALIZER_BINDING) == false) {
              if ( ctxObject instanceof y.base.Node &&
                     graph instanceof Graph2D )
              {
                y.base.Node node = (y.base.Node)ctxObject;
                ((Graph2D) graph).setRealizer(node, realizer);
              }
            }
            serializer.parse(realizer, dataNode, childContext);
            event.setResult(realizer);
            break;
          }
        }
      }
    });

    super.addDeserializationHandler(new DeserializationHandler() {
      public void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException {
        GraphMLParseContext ctx = event.getContext();
        Node dataNode = event.getXmlNode();
        ChildParseContext childContext = new ChildParseContext(ctx);
        // Edge chain walk with the same first-match rule and binding before parsing.
        Iterator iterator = edgeRealizerSerializers.iterator();
        while (iterator.hasNext()) {
          EdgeRealizerSerializer serializer = (EdgeRealizerSerializer)iterator.next();
          if (serializer.canHandle(dataNode, childContext)) {
            EdgeRealizer realizer = serializer.createRealizerInstance(dataNode, childContext);
            Object ctxObject = ctx.getCurrentObject();
            Graph graph = ctx.getGraph();
            if (GraphicsSerializationToolkit.getBooleanDeserializationProperty(childContext, AbstractNodeRealizerSerializer.NO_REALIZER_BINDING) == false) {
              if ( ctxObject instanceof Edge &&
                     graph instanceof Graph2D )
              {
                Edge edge = (Edge)ctxObject;
                ((Graph2D) graph).setRealizer(edge, realizer);
              }
            }
            serializer.parse(realizer, dataNode, childContext);
            event.setResult(realizer);
            break;
          }
        }
      }
    });

  }

  /**
   * Registers serialization handlers mirroring the deserialization side. Each realizer handler
   * writes one element named by the serializer's prefix, name and namespace URI, then its
   * attributes and content, closes it and marks the event handled.
   */
  private void addSerializationHandlers() {
    super.addSerializationHandler(new NodeScaledPortLocationModel.Handler());
    super.addSerializationHandler(new NodeLabelSerializer());
    super.addSerializationHandler(new EdgeLabelSerializer());
    super.addSerializationHandler(new EdgeLabelSerializer.RotatedDiscreteEdgeLabelModelSerializer());
    super.addSerializationHandler(new EdgeLabelSerializer.RotatedSliderEdgeLabelModelSerializer());
    super.addSerializationHandler(new TableStyle.SimpleStyleSerializer());
    super.addSerializationHandler(new PortLabelModel.Handler());
    super.addSerializationHandler(new AutoRotationSliderEdgeLabelModel.Handler());

    super.addSerializationHandler(new SerializationHandler() {
      public void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
        GraphMLWriteContext ctx = event.getContext();
        Object o = event.getItem();
        if (o instanceof NodeRealizer) {
          NodeRealizer realizer = (NodeRealizer)o;
          XmlWriter writer = ctx.getWriter();
          NodeRealizerSerializer fallbackSerializer = FallbackNodeRealizerSerializer.getInstance();
          // Unlike reading, writing through the fallback depends only on its canHandle; no
          // property forces it.
          if (fallbackSerializer.canHandle(realizer, ctx)) {
            writer.writeStartElement(fallbackSerializer.getNamespacePrefix(),
                                    fallbackSerializer.getName(),
                                    fallbackSerializer.getNamespaceURI());
            // Attributes are written right after the start element, before any content is added to
            // it.
            fallbackSerializer.writeAttributes(realizer, writer, ctx);
            fallbackSerializer.write(realizer, writer, ctx);
            writer.writeEndElement();
            event.setHandled(true);
          }
        }
      }
    });

    super.addSerializationHandler(new SerializationHandler() {
      public void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
        GraphMLWriteContext ctx = event.getContext();
        Object o = event.getItem();
        if (o instanceof EdgeRealizer) {
          EdgeRealizer realizer = (EdgeRealizer)o;
          XmlWriter writer = ctx.getWriter();
          EdgeRealizerSerializer fallbackSerializer = FallbackEdgeRealizerSerializer.getInstance();
          if (fallbackSerializer.canHandle(realizer, ctx)) {
            writer.writeStartElement(fallbackSerializer.getNamespacePrefix(),
                                    fallbackSerializer.getName(),
                                    fallbackSerializer.getNamespaceURI());
            fallbackSerializer.writeAttributes(realizer, writer, ctx);
            fallbackSerializer.write(realizer, writer, ctx);
            writer.writeEndElement();
            event.setHandled(true);
          }
        }
      }
    });

    super.addSerializationHandler(new SerializationHandler() {
      public void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
        GraphMLWriteContext ctx = event.getContext();
        Object o = event.getItem();
        if (o instanceof NodeRealizer) {
          NodeRealizer realizer = (NodeRealizer)o;
          XmlWriter writer = ctx.getWriter();
          // The first serializer whose canHandle accepts the realizer writes it and the loop
          // stops; when none accepts, the event stays unhandled for other handlers.
          Iterator iterator = nodeRealizerSerializers.iterator();
          while (iterator.hasNext()) {
            NodeRealizerSerializer serializer = (NodeRealizerSerializer)iterator.next();
            if (serializer.canHandle(realizer, ctx)) {
              writer.writeStartElement(serializer.getNamespacePrefix(),
                                      serializer.getName(),
                                      serializer.getNamespaceURI());
              serializer.writeAttributes(realizer, writer, ctx);
              serializer.write(realizer, writer, ctx);
              writer.writeEndElement();
              event.setHandled(true);
              break;
            }
          }
        }
      }
    });


    super.addSerializationHandler(new SerializationHandler() {
      public void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
        GraphMLWriteContext ctx = event.getContext();
        Object o = event.getItem();
        if (o instanceof EdgeRealizer) {
          EdgeRealizer realizer = (EdgeRealizer)o;
          XmlWriter writer = ctx.getWriter();
          // Edge chain walk with the same first-match rule as nodes.
          Iterator iterator = edgeRealizerSerializers.iterator();
          while (iterator.hasNext()) {
            EdgeRealizerSerializer serializer = (EdgeRealizerSerializer)iterator.next();
            if (serializer.canHandle(realizer, ctx)) {
              writer.writeStartElement(serializer.getNamespacePrefix(),
                                      serializer.getName(),
                                      serializer.getNamespaceURI());
              serializer.writeAttributes(realizer, writer, ctx);
              serializer.write(realizer, writer, ctx);
              writer.writeEndElement();
              event.setHandled(true);
              break;
            }
          }
        }
      }
    });
  }


  /**
   * Installs the resource lookup read by the resources input handler, configuration factories that
   * substitute a default configuration for unknown names, and the name mapper matching the writer
   * side.
   */
  protected void configureLookup(Graph graph, GraphMLParser parser) {
    super.configureLookup(graph, parser);
    // A new map per call, so resource ids registered in one parse are not visible in another.
    parser.setLookup(ResourceDeserializationHandler.class, new MapResourceDeserializationHandler());
    // Reads the configuration attribute of the realizer element; when it is missing or empty
    // nothing happens. An unknown name gets a default configuration map registered under it and is
    // assigned to the realizer, so a later node using "MyStyle" finds it and skips this step; a
    // known name is left untouched here.
    parser.setLookup(GenericNodeRealizerSerializer.ConfigurationFactory.class, new GenericNodeRealizerSerializer.ConfigurationFactory() {
      public void createConfiguration(Node xmlNode, GenericNodeRealizer node, GraphMLParseContext ctx) {
        if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {
          String c = ((Element)xmlNode).getAttribute("configuration");
          if (c.length() > 0) {
            GenericNodeRealizer.Factory factory = GenericNodeRealizer.getFactory();
            if (!factory.getAvailableConfigurations().contains(c)) {
              D.bug("Configuration " + c + " not found, substituting default configuration");
              factory.addConfiguration(c, factory.createDefaultConfigurationMap());
              node.setConfiguration(c);
            }
          }
        }
      }
    });
    // Edge realizer counterpart of the node configuration substitution.
    parser.setLookup(GenericEdgeRealizerSerializer.ConfigurationFactory.class, new GenericEdgeRealizerSerializer.ConfigurationFactory() {
      public void createConfiguration(Node xmlNode, GenericEdgeRealizer edge, GraphMLParseContext ctx) {
        if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {
          String c = ((Element)xmlNode).getAttribute("configuration");
          if (c.length() > 0) {
            GenericEdgeRealizer.Factory factory = GenericEdgeRealizer.getFactory();
            if (!factory.getAvailableConfigurations().contains(c)) {
              D.bug("Configuration " + c + " not found, substituting default configuration");
              factory.addConfiguration(c, factory.createDefaultConfigurationMap());
              edge.setConfiguration(c);
            }
          }
        }
      }
    });
    // Same substitution rule for node port configurations, using the NodePort factory.
    parser.setLookup(NodePortGraphicsReader.ConfigurationFactory.class, new NodePortGraphicsReader.ConfigurationFactory() {
      public void createConfiguration(NodePort port, Node xmlNode, GraphMLParseContext ctx) {
        if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {
          String c = ((Element)xmlNode).getAttribute("configuration");
          if (c.length() > 0) {
            NodePort.Factory factory = NodePort.getFactory();
            if (!factory.getAvailableConfigurations().contains(c)) {
              D.bug("Configuration " + c + " not found, substituting default configuration");
              factory.addConfiguration(c, factory.createDefaultConfigurationMap());
              port.setConfiguration(c);
            }
          }
        }
      }
    });
    // Decodes what EncodingNameMapper encoded on the writer side.
    parser.setLookup(NameMapper.class, new EncodingNameMapper());
  }

  /**
   * Adds a write listener that tags group and folder nodes with the folder type attribute, and
   * registers a node port provider as the writer's PortProvider.
   */
  protected GraphMLWriter createGraphMLWriter(Graph graph) {
    GraphMLWriter writer = super.createGraphMLWriter(graph);
    writer.getWriteEventHandler().addWriteEventListener(new WriteEventListenerAdapter() {
      public void onNodeWriting(WriteEvent wevt) {
        HierarchyManager manager = HierarchyManager.getInstance(wevt.getContext().getGraph());
        if (manager != null) {
          Object o = wevt.getContext().getCurrentObject();
          if (o instanceof y.base.Node) {
            y.base.Node node = (y.base.Node)o;
            // Folder is checked first and returns, so a node that the manager reports as both
            // folder and group is written as folder only.
            if (manager.isFolderNode(node)) {
              wevt.getContext().getWriter().writeAttribute("yfiles.foldertype", "folder");
              if (!AbstractNodeRealizerSerializer.z) {
                return;
              }
            }
            if (manager.isGroupNode(node)) {
              wevt.getContext().getWriter().writeAttribute("yfiles.foldertype", "group");
            }
          }
        }
      }
    });

    writer.setLookup(PortProvider.class, new NodePortProvider());

    return writer;
  }

  /**
   * Adds a parse listener that turns the folder type attribute into creation properties before a
   * node is created, adds parsed node ports to the node realizer after the node is parsed, and
   * binds parsed source and target ports after each edge is parsed.
   */
  protected GraphMLParser createGraphMLParser(Graph graph) {
    GraphMLParser parser = super.createGraphMLParser(graph);
    parser.getParseEventHandler().addParseEventListener(
      new ParseEventListenerAdapter() {
        public void onNodeParsing(ParseEvent pevt) {
          CreationProperties creationProperties = (CreationProperties)pevt.getContext().lookup(
            CreationProperties.class);
          // Without CreationProperties in the lookup the attribute is ignored and the node is
          // created as a plain node.
          if (creationProperties != null) {
            String foldertype = pevt.getElement().getAttribute("yfiles.foldertype");
            // A folder tag returns before the group check, matching the writer, which writes at
            // most one of the two values.
            if ("folder".equals(foldertype)) {
              creationProperties.put("y.io.graphml.input.CreationPropertyKeys.IS_FOLDER_NODE", Boolean.TRUE);
              if (!AbstractNodeRealizerSerializer.z) {
                return;
              }
            }
            if ("group".equals(foldertype)) {
              creationProperties.put("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE", Boolean.TRUE);
            }
          }
        }

        // Runs after the node and its data exist, so the realizer currently set on the node is the
        // one receiving the ports.
        public void onNodeParsed(ParseEvent pevt) {
          boolean altFlow = AbstractNodeRealizerSerializer.z;

          GraphMLParseContext parseContext = pevt.getContext();
          if (parseContext.getGraph() instanceof Graph2D) {
            CreationProperties creationProperties = (CreationProperties)parseContext.lookup(
              CreationProperties.class);
            if (creationProperties != null) {
              // Only a non-empty Collection leads to work; any other value, including null, is
              // ignored.
              Object portList = creationProperties.get("y.io.graphml.input.CreationPropertyKeys.NODE_PORTS");
              if (portList instanceof Collection) {
                Collection ports = (Collection)portList;
                if (!ports.isEmpty()) {
                  Graph2D graph = (Graph2D)parseContext.getGraph();
                  y.base.Node node = (y.base.Node)parseContext.getCurrentObject();
                  for (Iterator iterator = ports.iterator(); iterator.hasNext();) {
                    NodePort port = (NodePort)iterator.next();
                    // Ports that already belong to a realizer are skipped here, so a port is not
                    // added to a second realizer.
                    if (port.getRealizer() == null) {
                      graph.getRealizer(node).addPort(port);
                      if (altFlow) break;
                    }
                  }
                }
              }
            }
          }
        }

        // For an ordinary edge, or when there is no hierarchy manager, each parsed port is bound
        // to the edge realizer directly. For an inter-edge whose real source or target differs
        // from the edge's current end, the port is stored in the manager's inter-edge data under
        // that real node instead.
        public void onEdgeParsed(ParseEvent pevt) {
          boolean altFlow = AbstractNodeRealizerSerializer.z;

          GraphMLParseContext parseContext = pevt.getContext();
          if (parseContext.getGraph() instanceof Graph2D) {
            CreationProperties creationProperties = (CreationProperties)parseContext.lookup(
              CreationProperties.class);
            if (creationProperties != null) {
              Graph2D graph = (Graph2D)parseContext.getGraph();
              Edge edge = (Edge)parseContext.getCurrentObject();
              HierarchyManager manager = graph.getHierarchyManager();

              Object port = creationProperties.get("y.io.graphml.input.CreationPropertyKeys.SOURCE_PORT");
              sourcePort: {
                if (port instanceof NodePort) {
                  // Example: an inter-edge from node A inside a closed folder F is drawn from F;
                  // its real source A differs from edge.source() F, so the port is not bound but
                  // saved in the source port map under key A.
                  if ((manager == null) || !manager.isInterEdge(edge) || manager.getRealSource(edge) == edge.source()) {
                    ((NodePort)port).bindSourcePort(graph.getRealizer(edge));
                    // Leaving the labelled block skips the inter-edge storage after a direct bind.
                    if (!altFlow) break sourcePort;
                  }
                  // inter-edges keep their port per real source node in the hierarchy data
                  Map data = (Map)manager.getInterEdgeData(edge).get("HierarchyManager.InterEdgeData.SOURCE_PORT");
                  // The map is created on first use and kept in the inter-edge data, so later
                  // ports of the same edge reuse it.
                  if (data == null) {
                    data = new HashMap();
                    manager.getInterEdgeData(edge).put("HierarchyManager.InterEdgeData.SOURCE_PORT", data);
                  }
                  data.put(manager.getRealSource(edge), port);
                }
              }

              // The target port follows the same rules, ending the method after a direct bind.
              port = creationProperties.get("y.io.graphml.input.CreationPropertyKeys.TARGET_PORT");
              if (port instanceof NodePort) {
                if ((manager == null) || !manager.isInterEdge(edge) || manager.getRealTarget(edge) == edge.target()) {
                  ((NodePort)port).bindTargetPort(graph.getRealizer(edge));
                  if (!altFlow) return;
                }
                Map data = (Map)manager.getInterEdgeData(edge).get("HierarchyManager.InterEdgeData.TARGET_PORT");
                if (data == null) {
                  data = new HashMap();
                  manager.getInterEdgeData(edge).put("HierarchyManager.InterEdgeData.TARGET_PORT", data);
                }
                data.put(manager.getRealTarget(edge), port);
              }
            }
          }
        }
      }
    );
    return parser;
  }

  /**
   * A hierarchy-aware factory when the Graph2D has a hierarchy manager, a plain Graph2D factory
   * otherwise, and the base factory for other graphs.
   */
  protected GraphElementFactory createGraphElementFactory(GraphMLParser parser, Graph graph) {
    if (graph instanceof Graph2D) {
      if (HierarchyManager.getInstance(graph) != null) {
        return new HierarchyManagerBasedGraphElementFactory();
      } else {
        return new Graph2DElementFactory();
      }
    } else {
      return super.createGraphElementFactory(parser, graph);
    }
  }

  /**
   * Registers the default node and edge realizer serializers.
   * <p>
   * Each serializer is inserted at the front of its chain, so serializers
   * added later are probed first.
   * </p>
   *
   * @see #addNodeRealizerSerializer(NodeRealizerSerializer)
   * @see #addEdgeRealizerSerializer(EdgeRealizerSerializer)
   * @see #removeNodeRealizerSerializer(NodeRealizerSerializer)
   * @see #removeEdgeRealizerSerializer(EdgeRealizerSerializer)
   */
  protected void configureDefaultRealizerSerializers() {
    // Because each add puts the serializer at the front, the node chain is probed in reverse of
    // these lines: ShapeNodeRealizerSerializer first, TableGroupNodeRealizerSerializer last.
    addNodeRealizerSerializer(new TableGroupNodeRealizerSerializer());
    addNodeRealizerSerializer(new GenericGroupNodeRealizerSerializer());
    addNodeRealizerSerializer(new GroupNodeRealizerSerializer());
    addNodeRealizerSerializer(new GenericNodeRealizerSerializer());
    addNodeRealizerSerializer(new ProxyShapeNodeRealizerSerializer());
    addNodeRealizerSerializer(new ProxyAutoBoundsNodeRealizerSerializer());
    addNodeRealizerSerializer(new ImageNodeRealizerSerializer());
    addNodeRealizerSerializer(new ShapeNodeRealizerSerializer());
    // The edge chain likewise ends up probed from PolyLineEdgeRealizerSerializer back to
    // ArcEdgeRealizerSerializer.
    addEdgeRealizerSerializer(new ArcEdgeRealizerSerializer());
    addEdgeRealizerSerializer(new BezierEdgeRealizerSerializer());
    addEdgeRealizerSerializer(new SplineEdgeRealizerSerializer());
    addEdgeRealizerSerializer(new QuadCurveEdgeRealizerSerializer());
    addEdgeRealizerSerializer(new GenericEdgeRealizerSerializer());
    addEdgeRealizerSerializer(new PolyLineEdgeRealizerSerializer());
  }

  /**
   * ImageSerializationHandler also reads this property to decide whether an image encoding failure
   * is logged or thrown.
   */
  protected void configureSerializationProperties(Graph graph, GraphMLWriter writer) {
    super.configureSerializationProperties(graph, writer);
    writer.setSerializationProperty("y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE); // by default
  }

  /**
   * Unknown realizers fall back and resource and postprocessor errors are tolerated;
   * ImageDeserializationHandler reads the resource errors flag to log instead of throwing.
   */
  protected void configureDeserializationProperties(Graph graph, GraphMLParser parser) {
    super.configureDeserializationProperties(graph, parser);
    parser.setDeserializationProperty("y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE); // by default
    parser.setDeserializationProperty("y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS", Boolean.TRUE); // by default
    parser.setDeserializationProperty("y.io.graphml.graph2d.PostprocessorInputHandler.IGNORE_POSTPROCESSOR_ERRORS", Boolean.TRUE);
  }

  /**
   * Adds the specified <code>{@link y.io.graphml.graph2d.NodeRealizerSerializer}</code>
   * at the front of the node realizer serialization/deserialization chain, so it is
   * probed before all previously added serializers.
   *
   * @param serializer the serializer to add; may not be <code>null</code>.
   *
   * @see #removeNodeRealizerSerializer(NodeRealizerSerializer)
   */
  public void addNodeRealizerSerializer(NodeRealizerSerializer serializer) {
    // Rejecting null keeps the chain free of null entries, which the handlers cast and call
    // without checks.
    if (serializer == null) {
      throw new IllegalArgumentException("serializer may not be null");
    }

    // Index 0 puts it at the front; adding the same instance twice leaves two entries.
    nodeRealizerSerializers.add(0, serializer);
  }

  /**
   * Adds the specified <code>{@link y.io.graphml.graph2d.EdgeRealizerSerializer}</code>
   * at the front of the edge realizer serialization/deserialization chain, so it is
   * probed before all previously added serializers.
   *
   * @param serializer the serializer to add; may not be <code>null</code>.
   * @see #removeEdgeRealizerSerializer(EdgeRealizerSerializer)
   */
  public void addEdgeRealizerSerializer(EdgeRealizerSerializer serializer) {
    if (serializer == null) {
      throw new IllegalArgumentException("serializer may not be null");
    }
    // Same front insertion as for nodes; duplicates are kept.
    edgeRealizerSerializers.add(0, serializer);
  }

  /**
   * Removes a previously registered NodeRealizerSerializer from the serializer chain.
   *
   * @param serializer the {@link NodeRealizerSerializer} instance that will be removed
   *  from the <code>{@link y.view.NodeRealizer}</code> serialization/deserialization
   *  chain.
   *
   * @see #addNodeRealizerSerializer(NodeRealizerSerializer)
   */
  public void removeNodeRealizerSerializer(NodeRealizerSerializer serializer) {
    // List.remove drops only the first equal entry; an unregistered serializer leaves the chain
    // unchanged.
    nodeRealizerSerializers.remove(serializer);
  }

  /**
   * Removes a previously registered EdgeRealizerSerializer from the serializer chain.
   *
   * @param serializer the <code>{@link
   * y.io.graphml.graph2d.EdgeRealizerSerializer}</code> instance that will be removed
   *  from the serialization/deserialization chain.
   * @see #addEdgeRealizerSerializer(EdgeRealizerSerializer)
   */
  public void removeEdgeRealizerSerializer(EdgeRealizerSerializer serializer) {
    // Removes only the first equal entry; anything not registered leaves the chain as it was.
    edgeRealizerSerializers.remove(serializer);
  }

  /**
   * Resolves resources registered by id, deserializing each one lazily on its
   * first request.
   */
  private static class MapResourceDeserializationHandler implements ResourceDeserializationHandler {

    /**
     * Cache record for one Resource element: the element, its deserialized value and whether
     * deserialization has been attempted.
     */
    private static class ResourceEntry {
      private Object value;
      private Node node;
      /**
       * Set after the first attempt even if it produced null, so empty or unhandled resources are
       * not deserialized again.
       */
      private boolean resolved;
    }

    /**
     * Keyed by the id attribute; registering the same id again replaces the earlier entry.
     */
    private HashMap resourceEntries = new HashMap();

    /**
     * Deserializes on first request from the element's first significant child, with the given
     * handler if one is passed, else through the context. The result is cached, so a later call
     * with a different handler or type gets the cached value.
     */
    public Object getResourceForID(String id,
                                   DeserializationHandler deserializationHandler,
                                   Class type, GraphMLParseContext ctx) throws GraphMLParseException {

      ResourceEntry entry = (ResourceEntry) resourceEntries.get(id);
      // Unknown ids return null without creating an entry.
      if(entry == null){
        // no resource present, so return null...
        return null;
      }
      if (!entry.resolved) {
        Node resourceNode = XPathUtils.selectFirstSignificantChild(entry.node);
        if (resourceNode == null) {
          // no resource present, so return null...
          entry.value = null;
          return null;
        }
        if (deserializationHandler != null) {
          // use a custom deserialization handler...
          DeserializationEvent event = new DeserializationEvent(this, ctx, resourceNode, type);
          deserializationHandler.onHandleDeserialization(event);
          // If the handler leaves the event unhandled, value stays null and the entry is still
          // marked resolved below.
          if (event.isHandled()) {
            entry.value = event.getResult();
            if (AbstractNodeRealizerSerializer.z) {
              entry.value = ctx.deserialize(ctx, resourceNode, type);
            }
          }
        } else {
          // use default parsing...
          entry.value = ctx.deserialize(ctx, resourceNode, type);
        }
        entry.resolved = true;
      }
      return entry.value;
    }

    /**
     * Only stores the element; no parsing happens until getResourceForID asks for the id.
     */
    public void registerResourceNode(String id, Node resource) {
      ResourceEntry entry = new ResourceEntry();
      entry.node = resource;
      resourceEntries.put(id, entry);
    }

  }

  /**
   * Default implementation of a serialization resource map that writes resources as part of the Graphml structure.
   */
  private static class ResourceSerializationRegistry implements ResourceSerializationHandler {

    /**
     * Record of one registered resource with its id, optional type name and the handler that
     * writes it.
     */
    private static class ResourceDescriptorImpl implements ResourceDescriptor {

      private String id;
      private SerializationHandler encoder;
      private String className;
      private Object resource;


      public String getClassName() {
        return className;
      }

      public ResourceDescriptorImpl(String id, String className, SerializationHandler encoder, Object resource) {
        this.resource = resource;
        this.id = id;
        this.encoder = encoder;
        this.className = className;

      }


      public String getId() {
        return id;
      }

      public SerializationHandler getEncoder() {
        return encoder;
      }

      public Object getResource() {
        return resource;
      }

    }

    /**
     * Last id handed out; ids run 1, 2, 3 and so on in registration order within one registry
     * instance.
     */
    private int counter;
    /**
     * Returns the existing descriptor for a resource already registered; matching relies on the
     * resource's equals and hashCode as a HashMap key.
     */
    private HashMap descriptorsByResource = new HashMap();
    /**
     * Registration order, which is also the order resources are written.
     */
    private List descriptors = new LinkedList();

    public ResourceDescriptor registerResource(final Object resource, SerializationHandler serializationHandler) {
      return registerResource(resource, serializationHandler, null);
    }

    /**
     * For a resource already present the earlier descriptor is returned and the new handler and
     * class name are ignored. Example: registering image X, then Y, then X again yields ids 1, 2
     * and again 1.
     */
    public ResourceDescriptor registerResource(final Object resource,final SerializationHandler serializationHandler, final String className) {
      if (isRegistered(resource)) {
        return (ResourceDescriptor) descriptorsByResource.get(resource);
      }
      ++counter;
      String id = String.valueOf(counter);
      ResourceDescriptorImpl descriptor = new ResourceDescriptorImpl(id, className, serializationHandler, resource);
      descriptorsByResource.put(resource, descriptor);
      descriptors.add(descriptor);
      return descriptor;
    }

    /**
     * Returns the live list, not a copy, so callers see later registrations.
     */
    public Collection getDescriptors() {
      return descriptors;
    }

    public boolean isRegistered(Object resource) {
      return descriptorsByResource.containsKey(resource);
    }

    /**
     * Writes one Resource element per descriptor with its id, a type attribute when a class name
     * is set, and the content written by its encoder or by the context's serialize.
     */
    public void writeResources(GraphMLWriteContext ctx, XmlWriter writer) throws GraphMLWriteException {
      boolean altFlow = AbstractNodeRealizerSerializer.z;
      int i = 0;
      // iterate over copies, since writing a resource may register further resources
      while (i < descriptors.size()) {
        // Copying from index i lets the outer loop pick up descriptors registered while earlier
        // ones were written: with two descriptors, if writing id 2 registers id 3, the inner pass
        // ends with i at 2, the size is now 3, and a new copy starting at index 2 writes id 3.
        Iterator fresh = new LinkedList(descriptors).listIterator(i);
        while (fresh.hasNext()) {
          ResourceDescriptor descriptor = (ResourceDescriptor) fresh.next();
          SerializationHandler encoder = descriptor.getEncoder();
          writer.writeStartElement("Resource", "http://graph-ext.example/xml/graphml");
          writer.writeAttribute("id", descriptor.getId());
          String className = descriptor.getClassName();
          if(altFlow)
          return;
          // A null or empty class name writes no type attribute.
          if (className != null && className.length() > 0) {
            writer.writeAttribute("type", className);
          }

          // With an encoder, only that encoder writes the content; whether it handled the event is
          // not checked.
          if (encoder != null) {
            SerializationEvent event = new SerializationEvent(this, ctx, descriptor.getResource());
            encoder.onHandleSerialization(event);
            if(altFlow)
            ctx.serialize(descriptor.getResource());
          } else {
            ctx.serialize(descriptor.getResource());
          }


          writer.writeEndElement();
          // i counts written descriptors, which keeps it equal to the index of the next unwritten
          // one in the growing list.
          i++;
          if(altFlow)
          break;
        }
        if(altFlow)
        break;
      }
    }
  }

  /**
   * Decodes Base64 encoded embedded images.
   */
  static final class ImageDeserializationHandler implements DeserializationHandler {
    /**
     * Single shared instance, so its cached environment and configuration are shared by every
     * caller.
     */
    private static final ImageDeserializationHandler INSTANCE = new ImageDeserializationHandler();

    /**
     * Cached so the default screen configuration is looked up once per GraphicsEnvironment
     * instance rather than per image.
     */
    private GraphicsEnvironment lastEnvironment;
    private GraphicsConfiguration lastConfiguration;


    private ImageDeserializationHandler() {
    }

    public static ImageDeserializationHandler getInstance() {
      return INSTANCE;
    }

    /**
     * Decodes the node's text from Base64, reads it with ImageIO and, outside headless mode,
     * copies it into an image compatible with the default screen; a null node gives null.
     */
    protected Object decodeImage(Node resourceNode, GraphMLParseContext ctx) throws GraphMLParseException {
      if (resourceNode == null) {
        return null;
      } else {
        final String data = resourceNode.getNodeValue();
        final byte[] raw = Base64.decode(data);
        ByteArrayInputStream byteIn = null;
        try {
          byteIn = new ByteArrayInputStream(raw);
          // ImageIO.read returns null when no reader recognises the data; null is then returned,
          // either by the headless branch or after the copy attempt fails and is logged.
          final BufferedImage img = ImageIO.read(byteIn);
          // A headless environment has no screen device to query, so the image is returned as
          // read.
          if(GraphicsEnvironment.isHeadless()) {
            return img;
          }

          try {
            return createCompatibleImage(img.getWidth(null), img.getHeight(null), img);
          } catch (Exception e) {
            D.bug("Creating optimized image failed, returning raw image IO image: " + e.getMessage());
          }
          return img;
        } catch (IOException e) {
          String msg = "Cannot load image from embedded location: " + e.getMessage();
          if (GraphicsSerializationToolkit.getBooleanDeserializationProperty(ctx, "y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS")) {
            D.bug(msg + ", ignoring");
            return null;
          } else {
            throw new GraphMLParseException(msg, e);
          }
        } finally {
          if (byteIn != null) {
            try {
              byteIn.close();
            } catch (IOException e) {
              // ignore
            }
          }
        }
      }
    }

    /**
     * Creates an image in the default screen configuration's format with the source's transparency
     * mode, clears it to fully transparent and draws the source on top.
     */
    protected Image createCompatibleImage(int width, int height, BufferedImage img) {
      final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      // The configuration is refreshed only when the environment instance changed or none is
      // cached yet.
      if (!(lastEnvironment == ge && lastConfiguration != null)) {
        lastEnvironment = ge;
        lastConfiguration = lastEnvironment.getDefaultScreenDevice().getDefaultConfiguration();
      }
      BufferedImage image = lastConfiguration.createCompatibleImage(width, height, img.getColorModel().getTransparency());
      final Graphics2D gfx = (Graphics2D) image.getGraphics();
      try {
        // clearRect fills with this background, and its alpha of 0 leaves pixels transparent
        // wherever the source draws nothing opaque.
        gfx.setBackground(new Color(255, 255, 255, 0));
        gfx.clearRect(0, 0, width, height);
        gfx.drawImage(img, 0, 0, null);
      } finally {
        // Disposing in finally releases the graphics context even if drawing fails.
        gfx.dispose();
      }
      return image;
    }

    /**
     * Only text nodes are decoded; for any other node type no result is set.
     */
    public void onHandleDeserialization(DeserializationEvent e) throws GraphMLParseException {
      Node xmlNode = e.getXmlNode();
      if (xmlNode.getNodeType() == Node.TEXT_NODE) {
        e.setResult(decodeImage(xmlNode, e.getContext()));
      }
    }
  }


  /**
   * Writes images as Base64 encoded PNG data.
   */
  static final class ImageSerializationHandler implements SerializationHandler {
    private static final ImageSerializationHandler INSTANCE = new ImageSerializationHandler();

    private ImageSerializationHandler() {
    }

    public static ImageSerializationHandler getInstance() {
      return INSTANCE;
    }

    /**
     * Redraws the image into an ARGB buffer of the same size, encodes it as PNG with the first PNG
     * writer ImageIO offers and writes the Base64 text as element content.
     */
    protected void writeImage(Image image, XmlWriter writer, GraphMLWriteContext ctx) throws SerializationNotSupportedException {
      String encodedImage = null;
      ImageWriter candidate = (ImageWriter) ImageIO.getImageWritersBySuffix("png").next();
      if (candidate != null) {
        // Copying into TYPE_INT_ARGB lets any Image subclass be written and keeps its alpha
        // channel.
        BufferedImage bimg = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics g = bimg.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ImageOutputStream imageOut = null;
        try {
          imageOut = ImageIO.createImageOutputStream(byteOut);
          candidate.setOutput(imageOut);
          candidate.write(bimg);
          encodedImage = Base64.encode(byteOut.toByteArray());
        } catch (IOException e) {
          // Encoding errors are logged and nothing is written when this property is set, otherwise
          // a SerializationNotSupportedException is raised.
          if (GraphicsSerializationToolkit.getBooleanSerializationProperty(ctx, "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS")) {
            D.bug("Unable to encode image resource: " + e.getMessage());
            encodedImage = null;
          } else {
            throw new SerializationNotSupportedException("Error serializing image content", e);
          }
        } finally {
          try {
            if (imageOut != null) {
              imageOut.close();
            }
          } catch (IOException e) {
            //ignore
          }
        }
      }
      // When encoding failed no text is written, leaving the surrounding element empty.
      if (encodedImage != null) {
        writer.writeText(encodedImage);
      }
    }

    public void onHandleSerialization(SerializationEvent event) throws SerializationNotSupportedException {
      final Object item = event.getItem();
      // Items that are not images leave the event unhandled for other handlers.
      if (item instanceof Image) {
        writeImage((Image)item, event.getWriter(), event.getContext());
        event.setHandled(true);
      }
    }
  }

  /**
   * InputHandler implementation for resources.
   */
  private static class ResourcesInputHandler implements InputHandler {
    public static final String USE_EMBEDDED_RESOURCES_KEY = "useEmbeddedResources";

    /**
     * Accepts a key whose type attribute, matched by name regardless of case, has exactly the
     * value resources.
     */
    public boolean acceptKey(Element data) {
      boolean altFlow = AbstractNodeRealizerSerializer.z;
      NamedNodeMap attributes = data.getAttributes();
      String yfileType = null;
      boolean isTypeAttribute;
      for (int i = 0; i < attributes.getLength(); ++i) {
        Node n = attributes.item(i);
        isTypeAttribute = "yfiles.type".equals(n.getNodeName().toLowerCase());
        if(altFlow)
        return isTypeAttribute;
        if (isTypeAttribute) {
          yfileType = n.getNodeValue();
        }
        if(altFlow)
        break;
      }
      if (yfileType != null && "resources".equals(yfileType)) {
        return true;
      }
      return false;
    }

    /**
     * Parsed before the graph's children, so resource entries are registered by the time content
     * referring to them is read; values are still deserialized only on request.
     */
    public ParsePrecedence getPrecedence() {
      return ParsePrecedence.BEFORE_CHILDREN;
    }

    /**
     * Finds the first Resources element of the extension namespace among the data node's children
     * and registers each Resource child under its id attribute; without a
     * ResourceDeserializationHandler in the lookup the data is skipped.
     */
    public void parseData(GraphMLParseContext ctx, Node dataNode) {
      boolean altFlow = AbstractNodeRealizerSerializer.z;
      ResourceDeserializationHandler handler = (ResourceDeserializationHandler)
              ctx.lookup(ResourceDeserializationHandler.class);
      if (handler != null) {
        Node resourcesNode = null;
        for (int i = 0; i < dataNode.getChildNodes().getLength(); ++i) {
          Node n = dataNode.getChildNodes().item(i);
          if(altFlow)
          return;
          if (n.getNodeType() == Node.ELEMENT_NODE && "Resources".equals(n.getLocalName()) && "http://graph-ext.example/xml/graphml".equals(n.getNamespaceURI())) {
            resourcesNode = n;
            // Only the first matching Resources element is used.
            break;
          }
        }
        if (resourcesNode != null) {
          NodeList resourceNodes = resourcesNode.getChildNodes();
          for (int i = 0; i < resourceNodes.getLength(); ++i) {
            Node resourceNode = resourceNodes.item(i);
            // Text nodes and elements of other names or namespaces are skipped.
            if (resourceNode.getNodeType() == Node.ELEMENT_NODE && "Resource".equals(resourceNode.getLocalName()) && "http://graph-ext.example/xml/graphml".equals(resourceNode.getNamespaceURI())) {
              handler.registerResourceNode(resourceNode.getAttributes().getNamedItem("id").getNodeValue(), resourceNode);
            }
            if(altFlow)
            break;
          }
        }
      }
    }

    /**
     * A graph without resource data needs no default action.
     */
    public void applyDefault(GraphMLParseContext ctx) {
    }
  }

  /**
   * OutputHandler implementation that writes resources.
   */
  private static class ResourcesOutputHandler implements OutputHandler {
    /**
     * Written after the children, so resources registered while the graph elements were written
     * are included.
     */
    public WritePrecedence getPrecedence() {
      return WritePrecedence.AFTER_CHILDREN;
    }

    /**
     * These attributes are what ResourcesInputHandler.acceptKey looks for when the file is read
     * back.
     */
    public Collection getKeyDefinitionAttributes() {
      Collection c = new ArrayList();
      c.add(new GraphMLXmlAttribute("yfiles.type", null, "resources"));
      c.add(new GraphMLXmlAttribute("for", null, "graphml"));
      return c;
    }

    public Collection getDataTagAttributes() {
      return new ArrayList();
    }

    /**
     * Always false, so the resources block is written even when nothing was registered.
     */
    public boolean isDefaultValue(GraphMLWriteContext ctx) {
      return false;
    }

    /**
     * The Resources element is always opened and closed; with no registry in the lookup it stays
     * empty.
     */
    public void writeValue(GraphMLWriteContext ctx) throws GraphMLWriteException {
      XmlWriter writer = ctx.getWriter();
      writer.writeStartElement("Resources", "http://graph-ext.example/xml/graphml");
      // retrieve the resource map from the context:
      ResourceSerializationHandler handler = (ResourceSerializationHandler)
              ctx.lookup(ResourceSerializationHandler.class);
        // and write out all recorded resources:
      if (handler != null) {
        handler.writeResources(ctx, writer);
      }
      writer.writeEndElement();
    }

    public void writeKeyDefinitionContent(GraphMLWriteContext ctx) {
    }
  }

  /**
   * Maps type names through YGFIOHandler; the writer and parser lookups both install this mapper,
   * so names encoded on output are decoded with the matching call on input.
   */
  private static class EncodingNameMapper implements NameMapper {
    public String encodeType(String type, GraphMLWriteContext ctx) {
      return YGFIOHandler.encode(type);
    }

    public String decodeType(String type, GraphMLParseContext ctx) {
      return YGFIOHandler.decode(type);
    }
  }

}
