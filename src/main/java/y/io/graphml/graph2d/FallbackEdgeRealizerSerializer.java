package y.io.graphml.graph2d;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.output.GraphMLWriteContext;
import y.view.EdgeRealizer;
import y.view.PolyLineEdgeRealizer;

/**
 * Writes edge realizers that no other serializer knows, if the serialization property IGNORE_UNKNOWN_REALIZERS
 * is set, as an UnknownEdge element with their common graphics; reads such elements, and with the
 * deserialization property IGNORE_UNKNOWN_REALIZERS any unknown realizer element, as a PolyLineEdgeRealizer.
 */
public class FallbackEdgeRealizerSerializer extends AbstractEdgeRealizerSerializer {
  private static final FallbackEdgeRealizerSerializer INSTANCE = new FallbackEdgeRealizerSerializer();

  private FallbackEdgeRealizerSerializer() {
  }

  /** Returns the shared instance. */
  public static EdgeRealizerSerializer getInstance() {
    return INSTANCE;
  }

  /** Returns "UnknownEdge". */
  public String getName() {
    return "UnknownEdge";
  }

  /** Returns EdgeRealizer. */
  public Class getRealizerClass() {
    return EdgeRealizer.class;
  }

  /** Tells whether the serialization property IGNORE_UNKNOWN_REALIZERS is set. */
  public boolean canHandle(EdgeRealizer realizer, GraphMLWriteContext ctx) {
    return GraphicsSerializationToolkit.getBooleanSerializationProperty(ctx,
        "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS");
  }

  /** Returns a new PolyLineEdgeRealizer. */
  public EdgeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return new PolyLineEdgeRealizer();
  }
}
