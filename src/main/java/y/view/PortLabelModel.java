package y.view;

import org.w3c.dom.Element;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.XmlWriter;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;

/**
 * Node label model for labels of ports: the parameter is a port placement
 * ({@link NodeScaledPortLocationModel}); the upright label is centred at the port, pushed away from the node
 * centre by the model's distance.
 */
public class PortLabelModel implements NodeLabelModel {
  private final double distance;

  /** Creates the model with the given distance of label centre and port. */
  public PortLabelModel(double distance) {
    this.distance = distance;
  }

  /** Returns the distance of label centre and port. */
  public double getDistance() {
    return distance;
  }

  /** Returns the placement of the port that puts the label centre nearest the centre of the box. */
  public Object createModelParameter(OrientedRectangle box, NodeLayout node) {
    double cx = node.getX() + node.getWidth() / 2;
    double cy = node.getY() + node.getHeight() / 2;
    double dx = box.getCenter().x - cx;
    double dy = box.getCenter().y - cy;
    double len = Math.sqrt(dx * dx + dy * dy);
    double f = len <= distance ? 0 : 1 - distance / len;
    return new NodeScaledPortLocationModel(node.getWidth() == 0 ? 0 : dx * f / node.getWidth(),
        node.getHeight() == 0 ? 0 : dy * f / node.getHeight());
  }

  /** Returns the upright box centred at the port, moved outward by the distance. */
  public OrientedRectangle getLabelPlacement(YDimension size, NodeLayout node, Object parameter) {
    NodeScaledPortLocationModel p = (NodeScaledPortLocationModel) parameter;
    double dx = p.getRatioX() * node.getWidth();
    double dy = p.getRatioY() * node.getHeight();
    double len = Math.sqrt(dx * dx + dy * dy);
    double f = len == 0 ? 1 : 1 + distance / len;
    OrientedRectangle box = new OrientedRectangle(0, 0, size.width, size.height);
    box.setCenter(node.getX() + node.getWidth() / 2 + dx * f, node.getY() + node.getHeight() / 2 + dy * f);
    return box;
  }

  /** Returns the label's current position as the only candidate. */
  public YList getLabelCandidates(NodeLabelLayout label, NodeLayout node) {
    YList list = new YList();
    list.add(new NodeLabelCandidate(getLabelPlacement(label.getOrientedBox().getSize(), node,
        label.getModelParameter()), label.getModelParameter(), label, false));
    return list;
  }

  /** Returns the placement at the node centre. */
  public Object getDefaultParameter() {
    return new NodeScaledPortLocationModel(0, 0);
  }

  /** Writes and reads the model as a <code>PortLabelModel</code> element with its distance. */
  public static class Handler implements SerializationHandler, DeserializationHandler {
    private static final String NS = "http://www.yworks.com/xml/graphml";
    private static final String TAG = "PortLabelModel";

    /** Writes the item if it is a port label model. */
    public void onHandleSerialization(SerializationEvent event) {
      if (event.getItem() instanceof PortLabelModel) {
        XmlWriter writer = event.getWriter();
        writer.writeStartElement("y", TAG, NS);
        writer.writeAttribute("distance", ((PortLabelModel) event.getItem()).distance);
        writer.writeEndElement();
        event.setHandled(true);
      }
    }

    /** Reads the node if it is a port label model element. */
    public void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException {
      org.w3c.dom.Node n = event.getXmlNode();
      if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && TAG.equals(n.getLocalName()) && NS.equals(n.getNamespaceURI())) {
        try {
          event.setResult(new PortLabelModel(Double.parseDouble(((Element) n).getAttribute("distance"))));
        } catch (NumberFormatException ex) {
          throw new GraphMLParseException("Bad port label distance", ex);
        }
      }
    }
  }
}
