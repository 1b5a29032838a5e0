package y.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;

/**
 * A layout graph that stores node and edge layouts and label layouts itself.
 * New nodes are 30 by 30 at (0, 0); new edges have centred ports and no bends.
 */
public class DefaultLayoutGraph extends LayoutGraph {
  private static final NodeLabelLayout[] NO_NODE_LABELS = new NodeLabelLayout[0];
  private static final EdgeLabelLayout[] NO_EDGE_LABELS = new EdgeLabelLayout[0];

  private final Map nodeLayouts = new HashMap();
  private final Map edgeLayouts = new HashMap();
  private final Map nodeLabels = new HashMap();
  private final Map edgeLabels = new HashMap();
  private final Map labelOwners = new HashMap();

  /** Creates an empty graph. */
  public DefaultLayoutGraph() {
  }

  /** Returns the layout of the node, creating it on first access. */
  public NodeLayout getLayout(Node v) {
    NodeLayout l = (NodeLayout) nodeLayouts.get(v);
    if (l == null) {
      l = new NodeLayoutImpl();
      nodeLayouts.put(v, l);
    }
    return l;
  }

  /** Returns the layout of the edge, creating it on first access. */
  public EdgeLayout getLayout(Edge e) {
    EdgeLayout l = (EdgeLayout) edgeLayouts.get(e);
    if (l == null) {
      l = new EdgeLayoutImpl();
      edgeLayouts.put(e, l);
    }
    return l;
  }

  /** Returns the labels of the node. */
  public NodeLabelLayout[] getLabelLayout(Node v) {
    NodeLabelLayout[] a = (NodeLabelLayout[]) nodeLabels.get(v);
    return a == null ? NO_NODE_LABELS : a;
  }

  /** Returns the labels of the edge. */
  public EdgeLabelLayout[] getLabelLayout(Edge e) {
    EdgeLabelLayout[] a = (EdgeLabelLayout[]) edgeLabels.get(e);
    return a == null ? NO_EDGE_LABELS : a;
  }

  /** Sets the labels of the node. */
  public void setLabelLayout(Node v, NodeLabelLayout[] labels) {
    nodeLabels.put(v, labels);
    for (int i = 0; i < labels.length; i++) {
      labelOwners.put(labels[i], v);
    }
  }

  /** Sets the labels of the edge. */
  public void setLabelLayout(Edge e, EdgeLabelLayout[] labels) {
    edgeLabels.put(e, labels);
    for (int i = 0; i < labels.length; i++) {
      labelOwners.put(labels[i], e);
    }
  }

  /** Returns the node that owns the label. */
  public Node getFeature(NodeLabelLayout label) {
    return (Node) labelOwners.get(label);
  }

  /** Returns the edge that owns the label. */
  public Edge getFeature(EdgeLabelLayout label) {
    return (Edge) labelOwners.get(label);
  }

  /** Reverses the edge together with its path: ports swap and bends run backwards. */
  public void reverseEdge(Edge e) {
    super.reverseEdge(e);
    EdgeLayoutImpl l = (EdgeLayoutImpl) getLayout(e);
    YPoint sp = l.source;
    l.source = l.target;
    l.target = sp;
    Collections.reverse(l.points);
  }

  private static class NodeLayoutImpl implements NodeLayout {
    private double x;
    private double y;
    private double width = 30;
    private double height = 30;

    public double getX() {
      return x;
    }

    public double getY() {
      return y;
    }

    public double getWidth() {
      return width;
    }

    public double getHeight() {
      return height;
    }

    public void setSize(double width, double height) {
      this.width = width;
      this.height = height;
    }

    public void setLocation(double x, double y) {
      this.x = x;
      this.y = y;
    }
  }

  private static class EdgeLayoutImpl implements EdgeLayout {
    private YPoint source = new YPoint(0, 0);
    private YPoint target = new YPoint(0, 0);
    private final List points = new ArrayList();

    public int pointCount() {
      return points.size();
    }

    public YPoint getPoint(int index) {
      return (YPoint) points.get(index);
    }

    public void setPoint(int index, double x, double y) {
      points.set(index, new YPoint(x, y));
    }

    public void addPoint(double x, double y) {
      points.add(new YPoint(x, y));
    }

    public void clearPoints() {
      points.clear();
    }

    public YPoint getSourcePoint() {
      return source;
    }

    public void setSourcePoint(YPoint p) {
      source = p;
    }

    public YPoint getTargetPoint() {
      return target;
    }

    public void setTargetPoint(YPoint p) {
      target = p;
    }
  }
}
