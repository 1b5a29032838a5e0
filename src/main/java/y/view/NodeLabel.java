package y.view;

import y.base.Node;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;

/**
 * A label of a node, placed by a node label model relative to its realizer. The default model centres the
 * label in the node.
 */
public class NodeLabel extends YLabel implements NodeLabelLayout {
  private static final NodeLabelModel CENTER = new CenterModel();

  private NodeLabelModel model = CENTER;
  private NodeRealizer realizer;

  /** Creates an empty label centred in its node. */
  public NodeLabel() {
    setModelParameter(CENTER.getDefaultParameter());
  }

  NodeLabel(NodeLabel l) {
    super(l);
    model = l.model;
  }

  /** Returns the label model. */
  public NodeLabelModel getLabelModel() {
    return model;
  }

  /** Sets the label model; the label takes the model's default parameter. */
  public void setLabelModel(NodeLabelModel model) {
    this.model = model;
    setModelParameter(model.getDefaultParameter());
  }

  void setRealizer(NodeRealizer realizer) {
    this.realizer = realizer;
  }

  /** Returns the node this label belongs to, or null. */
  public Node getNode() {
    return realizer == null ? null : realizer.getNode();
  }

  /** Returns the box the model gives this label at its realizer. */
  public OrientedRectangle getOrientedBox() {
    return model.getLabelPlacement(new YDimension(getWidth(), getHeight()), realizer, getModelParameter());
  }

  /** Places the label in the centre of the node. */
  private static class CenterModel implements NodeLabelModel {
    private static final Object PARAMETER = "center";

    public Object createModelParameter(OrientedRectangle labelBox, NodeLayout node) {
      return PARAMETER;
    }

    public OrientedRectangle getLabelPlacement(YDimension size, NodeLayout n, Object parameter) {
      return new OrientedRectangle(n.getX() + (n.getWidth() - size.width) / 2,
          n.getY() + (n.getHeight() + size.height) / 2, size.width, size.height);
    }

    public YList getLabelCandidates(NodeLabelLayout label, NodeLayout node) {
      YList list = new YList();
      list.add(new NodeLabelCandidate(getLabelPlacement(label.getOrientedBox().getSize(), node, PARAMETER),
          PARAMETER, label, true));
      return list;
    }

    public Object getDefaultParameter() {
      return PARAMETER;
    }
  }
}
