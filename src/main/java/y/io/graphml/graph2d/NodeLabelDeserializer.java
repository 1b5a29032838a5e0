package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.geom.OrientedRectangle;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.XPathUtils;
import y.layout.FreeNodeLabelModel;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;
import y.view.NodeLabel;
import y.view.tabular.TableGroupNodeRealizer;

/**
 * Reads a NodeLabel element written by {@link NodeLabelSerializer} into a new {@link NodeLabel}. The model
 * parameter is set from the stored box by {@link #placeLabel} once the label has its realizer.
 */
public class NodeLabelDeserializer implements DeserializationHandler {
  /** Reads the event's node if it is a NodeLabel element. */
  public void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException {
    if (isLabelElement(event.getXmlNode(), "NodeLabel")) {
      Element e = (Element) event.getXmlNode();
      NodeLabel label = new NodeLabel();
      GraphicsSerializationToolkit.readLabel(label, e);
      String model = e.getAttribute("modelName");
      if ("free".equals(model)) {
        label.setLabelModel(new FreeNodeLabelModel());
      } else if ("tableRow".equals(model)) {
        label.setLabelModel(new TableGroupNodeRealizer.RowNodeLabelModel());
      } else if ("tableColumn".equals(model)) {
        label.setLabelModel(new TableGroupNodeRealizer.ColumnNodeLabelModel());
      } else if ("custom".equals(model)) {
        label.setLabelModel((NodeLabelModel) readModel(event.getContext(), e, NodeLabelModel.class));
      }
      event.setResult(label);
    }
  }

  static boolean isLabelElement(org.w3c.dom.Node n, String name) {
    return n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && name.equals(n.getLocalName())
        && GraphicsSerializationToolkit.NS.equals(n.getNamespaceURI());
  }

  static Object readModel(GraphMLParseContext ctx, Element label, Class type) throws GraphMLParseException {
    for (org.w3c.dom.Node n = label.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (isLabelElement(n, "LabelModel")) {
        Object model = ctx.deserialize(ctx, XPathUtils.selectFirstSignificantChild(n), type);
        if (type.isInstance(model)) {
          return model;
        }
      }
    }
    throw new GraphMLParseException("Label lacks its model");
  }

  static OrientedRectangle box(Element e, double width, double height) throws GraphMLParseException {
    return new OrientedRectangle(GraphicsSerializationToolkit.number(e, "x", 0), GraphicsSerializationToolkit.number(e, "y", 0),
        width, height, GraphicsSerializationToolkit.number(e, "upX", 0), GraphicsSerializationToolkit.number(e, "upY", -1));
  }

  /** Sets the label's model parameter from the box stored in its element, if any, at the node layout. */
  static void placeLabel(NodeLabel label, Element e, NodeLayout node) throws GraphMLParseException {
    if (e.hasAttribute("x")) {
      label.setModelParameter(label.getLabelModel().createModelParameter(box(e, label.getWidth(), label.getHeight()), node));
    }
  }
}
