package y.io.graphml.graph2d;

import y.geom.OrientedRectangle;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.XmlWriter;
import y.layout.FreeNodeLabelModel;
import y.layout.NodeLabelModel;
import y.view.NodeLabel;
import y.view.tabular.TableGroupNodeRealizer;

/**
 * Writes a {@link NodeLabel} as a NodeLabel element: font and colour attributes, for a model other than the
 * default one its name ("free", "tableRow", "tableColumn", or "custom" with the model written by the context
 * into a LabelModel child),
 * the label's box (from which the model parameter is made again), and the text as content.
 */
public class NodeLabelSerializer implements SerializationHandler {
  static final NodeLabelModel DEFAULT_MODEL = new NodeLabel().getLabelModel();

  /** Writes the item if it is a node label. */
  public void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
    if (event.getItem() instanceof NodeLabel) {
      NodeLabel label = (NodeLabel) event.getItem();
      XmlWriter writer = event.getWriter();
      writer.writeStartElement(GraphicsSerializationToolkit.PREFIX, "NodeLabel", GraphicsSerializationToolkit.NS);
      GraphicsSerializationToolkit.writeLabelStyle(label, writer);
      NodeLabelModel model = label.getLabelModel();
      writeBox(label.getOrientedBox(), writer);
      if (model != DEFAULT_MODEL) {
        String name = model.getClass() == FreeNodeLabelModel.class ? "free"
            : model instanceof TableGroupNodeRealizer.RowNodeLabelModel ? "tableRow"
            : model instanceof TableGroupNodeRealizer.ColumnNodeLabelModel ? "tableColumn" : "custom";
        writer.writeAttribute("modelName", name);
        if ("custom".equals(name)) {
          writer.writeStartElement(GraphicsSerializationToolkit.PREFIX, "LabelModel", GraphicsSerializationToolkit.NS);
          event.getContext().serialize(model);
          writer.writeEndElement();
        }
      }
      writer.writeText(label.getText());
      writer.writeEndElement();
      event.setHandled(true);
    }
  }

  static void writeBox(OrientedRectangle box, XmlWriter writer) {
    writer.writeAttribute("x", box.getAnchorX());
    writer.writeAttribute("y", box.getAnchorY());
    writer.writeAttribute("upX", box.getUpX());
    writer.writeAttribute("upY", box.getUpY());
  }
}
