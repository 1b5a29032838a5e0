package y.io.graphml.graph2d;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import y.io.graphml.NameMapper;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.InputHandler;
import y.io.graphml.input.ParsePrecedence;
import y.module.LayoutModule;
import y.util.D;

/**
 * Runs the postprocessors of a graph key with <code>yfiles.type="postprocessors"</code> once the graph is read.
 * Each <code>Processor</code> element names a layout module class (decoded through the looked-up {@link NameMapper})
 * with a no-argument constructor; it is created and started on the graph. Other classes are refused. With the
 * deserialization property IGNORE_POSTPROCESSOR_ERRORS a failing processor is reported and skipped.
 */
public class PostprocessorInputHandler implements InputHandler {
  /** Tells whether the key attributes hold <code>yfiles.type="postprocessors"</code>. */
  public boolean acceptKey(NamedNodeMap attributes) {
    Node type = attributes.getNamedItem("yfiles.type");
    return type != null && "postprocessors".equals(type.getNodeValue());
  }

  /** Returns DEFAULT: processors run after the graph's nodes and edges are read. */
  public ParsePrecedence getPrecedence() {
    return ParsePrecedence.DEFAULT;
  }

  /** Creates and starts each processor named in the data, in document order. */
  public void parseData(GraphMLParseContext ctx, Node dataNode) throws GraphMLParseException {
    List containers = GraphicsSerializationToolkit.elements(dataNode);
    for (int i = 0; i < containers.size(); i++) {
      List processors = GraphicsSerializationToolkit.elements((Node) containers.get(i));
      for (int j = 0; j < processors.size(); j++) {
        // An absent attribute yields an empty name, which fails in Class.forName and takes the
        // same error path as an unknown class.
        String className = ((Element) processors.get(j)).getAttribute("class");
        NameMapper mapper = (NameMapper) ctx.lookup(NameMapper.class);
        if (mapper != null) {
          className = mapper.decodeType(className, ctx);
        }
        try {
          // Passing false leaves the class uninitialized, so static initializers of a refused
          // class never run before the LayoutModule check.
          Class c = Class.forName(className, false, PostprocessorInputHandler.class.getClassLoader());
          if (!LayoutModule.class.isAssignableFrom(c)) {
            throw new ClassCastException(className + " is not a " + LayoutModule.class.getName());
          }
          Object processor = c.newInstance();
          // start is found by reflection with a Graph2D parameter. If the graph is not a Graph2D,
          // the invocation throws and is handled below like any other failure.
          processor.getClass().getMethod("start", new Class[]{y.view.Graph2D.class}).invoke(processor, new Object[]{ctx.getGraph()});
        } catch (Exception e) {
          // Only with this property set does the loop go on to the next processor. Otherwise the
          // first failure ends the whole parse.
          if (GraphicsSerializationToolkit.getBooleanDeserializationProperty(ctx,
              "y.io.graphml.graph2d.PostprocessorInputHandler.IGNORE_POSTPROCESSOR_ERRORS")) {
            D.bug("Postprocessor " + className + " failed: " + e);
          } else {
            throw new GraphMLParseException("Postprocessor " + className + " failed", e);
          }
        }
      }
    }
  }

  /** Does nothing: without data there is no processor. */
  public void applyDefault(GraphMLParseContext ctx) {
  }
}
