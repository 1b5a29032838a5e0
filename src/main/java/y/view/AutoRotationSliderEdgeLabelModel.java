package y.view;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.layout.EdgeLabelCandidate;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.LayoutTool;
import y.layout.NodeLayout;

/**
 * Edge label model that slides labels along the edge path (clipped at the node boxes), centred on it and
 * turned to run along the segment they lie on; text never reads upside down. The parameter is the position
 * along the path as a <code>Double</code> ratio, 0 at the source, 1 at the target.
 */
public class AutoRotationSliderEdgeLabelModel implements EdgeLabelModel {
  /** Creates the model. */
  public AutoRotationSliderEdgeLabelModel() {
  }

  /** Returns the ratio of the path point nearest the centre of the box. */
  public Object createModelParameter(OrientedRectangle box, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    YPoint[] path = LayoutTool.getEdgeClippedOnBB(edge, source, target, 0).toArray();
    YPoint c = box.getCenter();
    double best = Double.MAX_VALUE;
    double bestPos = 0;
    double run = 0;
    for (int i = 0; i + 1 < path.length; i++) {
      double dx = path[i + 1].x - path[i].x;
      double dy = path[i + 1].y - path[i].y;
      double len = Math.sqrt(dx * dx + dy * dy);
      double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((c.x - path[i].x) * dx + (c.y - path[i].y) * dy) / (len * len)));
      double d = YPoint.distance(c.x, c.y, path[i].x + t * dx, path[i].y + t * dy);
      if (d < best) {
        best = d;
        bestPos = run + t * len;
      }
      run += len;
    }
    return new Double(run == 0 ? 0.5 : bestPos / run);
  }

  /** Returns the box centred at the parameter's path point, turned along its segment. */
  public OrientedRectangle getLabelPlacement(YDimension size, EdgeLayout edge, NodeLayout source,
      NodeLayout target, Object parameter) {
    YPoint[] path = LayoutTool.getEdgeClippedOnBB(edge, source, target, 0).toArray();
    double total = 0;
    for (int i = 0; i + 1 < path.length; i++) {
      total += YPoint.distance(path[i], path[i + 1]);
    }
    double rest = ((Double) parameter).doubleValue() * total;
    double px = path[0].x;
    double py = path[0].y;
    double ux = 1;
    double uy = 0;
    for (int i = 0; i + 1 < path.length && rest >= 0; i++) {
      double len = YPoint.distance(path[i], path[i + 1]);
      if (len > 0) {
        ux = (path[i + 1].x - path[i].x) / len;
        uy = (path[i + 1].y - path[i].y) / len;
        double t = Math.min(rest, len);
        px = path[i].x + ux * t;
        py = path[i].y + uy * t;
        rest -= len;
      }
    }
    if (ux < 0) {
      ux = -ux;
      uy = -uy;
    }
    OrientedRectangle box = new OrientedRectangle(0, 0, size.width, size.height, uy, -ux);
    box.setCenter(px, py);
    return box;
  }

  /** Returns candidates spread evenly along the path. */
  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    YList list = new YList();
    YDimension size = label.getOrientedBox().getSize();
    for (int i = 0; i <= 10; i++) {
      Double p = new Double(i / 10.0);
      list.add(new EdgeLabelCandidate(getLabelPlacement(size, edge, source, target, p), p, label, true));
    }
    return list;
  }

  /** Returns the middle of the path. */
  public Object getDefaultParameter() {
    return new Double(0.5);
  }

  /** Writes and reads the model as an empty <code>AutoRotationSliderEdgeLabelModel</code> element. */
  public static class Handler implements SerializationHandler, DeserializationHandler {
    private static final String NS = "http://www.yworks.com/xml/graphml";
    private static final String TAG = "AutoRotationSliderEdgeLabelModel";

    /** Writes the item if it is such a model. */
    public void onHandleSerialization(SerializationEvent event) {
      if (event.getItem() instanceof AutoRotationSliderEdgeLabelModel) {
        event.getWriter().writeStartElement("y", TAG, NS);
        event.getWriter().writeEndElement();
        event.setHandled(true);
      }
    }

    /** Reads the node if it is such a model element. */
    public void onHandleDeserialization(DeserializationEvent event) {
      org.w3c.dom.Node n = event.getXmlNode();
      if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && TAG.equals(n.getLocalName()) && NS.equals(n.getNamespaceURI())) {
        event.setResult(new AutoRotationSliderEdgeLabelModel());
      }
    }
  }
}
