package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphMLParseException;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.FreeEdgeLabelModel;
import y.layout.NodeLayout;
import y.view.EdgeLabel;

/**
 * Reads an EdgeLabel element written by {@link EdgeLabelSerializer} into a new {@link EdgeLabel}. The model
 * parameter is set from the stored box by {@link #placeLabel} once the label has its realizer.
 */
public class EdgeLabelDeserializer implements DeserializationHandler {
  /** Reads the event's node if it is an EdgeLabel element. */
  public void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException {
    // Other nodes get no result and are left to the following handlers.
    if (NodeLabelDeserializer.isLabelElement(event.getXmlNode(), "EdgeLabel")) {
      Element e = (Element) event.getXmlNode();
      EdgeLabel label = new EdgeLabel();
      GraphicsSerializationToolkit.readLabel(label, e);
      // Without modelName the label keeps the EdgeLabel default model, which matches the
      // serializer leaving the name out for it.
      String model = e.getAttribute("modelName");
      if ("free".equals(model)) {
        label.setLabelModel(new FreeEdgeLabelModel());
      } else if ("custom".equals(model)) {
        // The model is read through the context from the LabelModel child.
        label.setLabelModel((EdgeLabelModel) NodeLabelDeserializer.readModel(event.getContext(), e, EdgeLabelModel.class));
      }
      event.setResult(label);
    }
  }

  /** Sets the label's model parameter from the box stored in its element, if any, on the edge's path. */
  static void placeLabel(EdgeLabel label, Element e, EdgeLayout edge, NodeLayout source, NodeLayout target)
      throws GraphMLParseException {
    // Without an x attribute the model parameter stays as created; the label's own width and
    // height are used with the stored box.
    if (e.hasAttribute("x")) {
      label.setModelParameter(label.getLabelModel().createModelParameter(
          NodeLabelDeserializer.box(e, label.getWidth(), label.getHeight()), edge, source, target));
    }
  }

  /**
   * Reads rotated discrete edge label models. The view has no such model, so it reads nothing and leaves
   * the event to the following handlers.
   */
  public static class RotatedDiscreteEdgeLabelModelDeserializer implements DeserializationHandler {
    /** Leaves the event to the following handlers. */
    public void onHandleDeserialization(DeserializationEvent event) {
    }
  }

  /**
   * Reads rotated slider edge label models. The view has no such model, so it reads nothing and leaves
   * the event to the following handlers.
   */
  public static class RotatedSliderEdgeLabelModelDeserializer implements DeserializationHandler {
    /** Leaves the event to the following handlers. */
    public void onHandleDeserialization(DeserializationEvent event) {
    }
  }
}
