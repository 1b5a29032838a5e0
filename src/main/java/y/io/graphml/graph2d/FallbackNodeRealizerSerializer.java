package y.io.graphml.graph2d;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.output.GraphMLWriteContext;
import y.view.NodeRealizer;
import y.view.ShapeNodeRealizer;

/**
 * Writes node realizers that no other serializer knows, if the serialization property IGNORE_UNKNOWN_REALIZERS
 * is set, as an UnknownNode element with their common graphics; reads such elements, and with the
 * deserialization property IGNORE_UNKNOWN_REALIZERS any unknown realizer element, as a ShapeNodeRealizer.
 */
public class FallbackNodeRealizerSerializer extends AbstractNodeRealizerSerializer {
  private static final FallbackNodeRealizerSerializer INSTANCE = new FallbackNodeRealizerSerializer();

  private FallbackNodeRealizerSerializer() {
  }

  /** Returns the shared instance. */
  public static NodeRealizerSerializer getInstance() {
    return INSTANCE;
  }

  /** Returns "UnknownNode". */
  public String getName() {
    return "UnknownNode";
  }

  /** Returns NodeRealizer. */
  public Class getRealizerClass() {
    return NodeRealizer.class;
  }

  /** Tells whether the serialization property IGNORE_UNKNOWN_REALIZERS is set. */
  public boolean canHandle(NodeRealizer realizer, GraphMLWriteContext ctx) {
    return GraphicsSerializationToolkit.getBooleanSerializationProperty(ctx,
        "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS");
  }

  /** Returns a new ShapeNodeRealizer. */
  public NodeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return new ShapeNodeRealizer();
  }
}
