package y.view;

import org.w3c.dom.Element;

import y.geom.YPoint;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.XmlWriter;

/**
 * Places a port on its node by ratios of the node's size: the port lies at the node centre plus
 * <code>ratioX</code> times the width and <code>ratioY</code> times the height, so it keeps its place when the
 * node is moved or resized (-0.5 and 0.5 are the borders).
 */
public class NodeScaledPortLocationModel {
  private final double ratioX;
  private final double ratioY;

  /** Creates the placement with the given ratios. */
  public NodeScaledPortLocationModel(double ratioX, double ratioY) {
    this.ratioX = ratioX;
    this.ratioY = ratioY;
  }

  /** Returns the horizontal ratio. */
  public double getRatioX() {
    return ratioX;
  }

  /** Returns the vertical ratio. */
  public double getRatioY() {
    return ratioY;
  }

  /** Returns the port position on the given node realizer. */
  public YPoint getLocation(NodeRealizer r) {
    // For example, with centre (50, 20), size 100 by 40 and ratios 0.5 and -0.25, the port is at
    // (100, 10).
    return new YPoint(r.getCenterX() + ratioX * r.getWidth(), r.getCenterY() + ratioY * r.getHeight());
  }

  /** Returns the placement of the given position on the given node realizer. */
  public static NodeScaledPortLocationModel create(NodeRealizer r, double x, double y) {
    // This is the inverse of getLocation. A zero width or height gives ratio 0 instead of dividing
    // by zero, which puts the port at the centre on that axis.
    return new NodeScaledPortLocationModel(r.getWidth() == 0 ? 0 : (x - r.getCenterX()) / r.getWidth(),
        r.getHeight() == 0 ? 0 : (y - r.getCenterY()) / r.getHeight());
  }

  /** Writes and reads the placement as a <code>NodeScaledPortLocation</code> element with its two ratios. */
  public static class Handler implements SerializationHandler, DeserializationHandler {
    /**
     * Reading matches on this namespace and tag, so they must stay equal to what is written.
     */
    private static final String NS = "http://www.yworks.com/xml/graphml";
    private static final String TAG = "NodeScaledPortLocation";

    /** Writes the item if it is a placement. */
    public void onHandleSerialization(SerializationEvent event) {
      if (event.getItem() instanceof NodeScaledPortLocationModel) {
        NodeScaledPortLocationModel m = (NodeScaledPortLocationModel) event.getItem();
        XmlWriter writer = event.getWriter();
        writer.writeStartElement("y", TAG, NS);
        writer.writeAttribute("ratioX", m.ratioX);
        writer.writeAttribute("ratioY", m.ratioY);
        writer.writeEndElement();
        // Marks the item as written here, so it is not handled again elsewhere.
        event.setHandled(true);
      }
    }

    /** Reads the node if it is a placement element. */
    public void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException {
      org.w3c.dom.Node n = event.getXmlNode();
      // Only an element with both this local name and this namespace is read. Any other node is
      // left unhandled.
      if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && TAG.equals(n.getLocalName()) && NS.equals(n.getNamespaceURI())) {
        Element e = (Element) n;
        try {
          // A non-numeric ratio makes parseDouble throw, which becomes a GraphMLParseException
          // with the cause attached. "NaN" and "Infinity" parse without error.
          event.setResult(new NodeScaledPortLocationModel(Double.parseDouble(e.getAttribute("ratioX")),
              Double.parseDouble(e.getAttribute("ratioY"))));
        } catch (NumberFormatException ex) {
          throw new GraphMLParseException("Bad port location ratio", ex);
        }
      }
    }
  }
}
