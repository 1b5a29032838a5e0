package y.io.graphml.graph2d;

import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.XmlWriter;
import y.layout.EdgeLabelModel;
import y.layout.FreeEdgeLabelModel;
import y.view.EdgeLabel;

/**
 * Writes an {@link EdgeLabel} as an EdgeLabel element: font and colour attributes, for a model other than the
 * default one its name ("free", or "custom" with the model written by the context into a LabelModel child),
 * the label's box (from which the model parameter is made again), and the text as content.
 */
public class EdgeLabelSerializer implements SerializationHandler {
  /**
   * Compared by identity below: only this very instance counts as the default model.
   */
  static final EdgeLabelModel DEFAULT_MODEL = new EdgeLabel().getLabelModel();

  /** Writes the item if it is an edge label. */
  public void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
    if (event.getItem() instanceof EdgeLabel) {
      EdgeLabel label = (EdgeLabel) event.getItem();
      XmlWriter writer = event.getWriter();
      writer.writeStartElement(GraphicsSerializationToolkit.PREFIX, "EdgeLabel", GraphicsSerializationToolkit.NS);
      GraphicsSerializationToolkit.writeLabelStyle(label, writer);
      EdgeLabelModel model = label.getLabelModel();
      // All attributes are written before any child content: the LabelModel child and the text.
      NodeLabelSerializer.writeBox(label.getOrientedBox(), writer);
      if (model != DEFAULT_MODEL) {
        // Exact class check: a subclass of FreeEdgeLabelModel is written as "custom" with its own
        // LabelModel child.
        writer.writeAttribute("modelName", model.getClass() == FreeEdgeLabelModel.class ? "free" : "custom");
        if (model.getClass() != FreeEdgeLabelModel.class) {
          writer.writeStartElement(GraphicsSerializationToolkit.PREFIX, "LabelModel", GraphicsSerializationToolkit.NS);
          event.getContext().serialize(model);
          writer.writeEndElement();
        }
      }
      // The text must stay last: readLabel keeps only the text after the last child element, so
      // text written before LabelModel would be lost.
      writer.writeText(label.getText());
      writer.writeEndElement();
      event.setHandled(true);
    }
  }

  /**
   * Writes rotated discrete edge label models. The view has no such model, so it writes nothing and leaves
   * other items to the following handlers.
   */
  public static class RotatedDiscreteEdgeLabelModelSerializer implements SerializationHandler {
    /** Leaves the event to the following handlers. */
    public void onHandleSerialization(SerializationEvent event) {
    }
  }

  /**
   * Writes rotated slider edge label models. The view has no such model, so it writes nothing and leaves
   * other items to the following handlers.
   */
  public static class RotatedSliderEdgeLabelModelSerializer implements SerializationHandler {
    /** Leaves the event to the following handlers. */
    public void onHandleSerialization(SerializationEvent event) {
    }
  }
}
