package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YRectangle;

/**
 * Node label model that can place a label anywhere: the parameter keeps the label's anchor as
 * offset from the node centre and its up vector.
 */
public class FreeNodeLabelModel implements NodeLabelModel {

  /** Creates the model. */
  public FreeNodeLabelModel() {
  }

  /** Returns the parameter that reproduces the given box exactly. */
  public Object createModelParameter(OrientedRectangle box, NodeLayout node) {
    return new ModelParameter(box.getAnchorX() - centerX(node), box.getAnchorY() - centerY(node),
        box.getUpX(), box.getUpY());
  }

  /** Returns the box of the given size at the parameter's offset from the node centre. */
  public OrientedRectangle getLabelPlacement(YDimension size, NodeLayout node, Object parameter) {
    ModelParameter p = (ModelParameter) parameter;
    return new OrientedRectangle(centerX(node) + p.dx, centerY(node) + p.dy, size.width, size.height, p.upX, p.upY);
  }

  /** Returns the label's current position as the only candidate. */
  public YList getLabelCandidates(NodeLabelLayout label, NodeLayout node) {
    OrientedRectangle box = getLabelPlacement(label.getOrientedBox().getSize(), node, label.getModelParameter());
    YRectangle bb = box.getBoundingBox();
    boolean internal = new YRectangle(node.getX(), node.getY(), node.getWidth(), node.getHeight()).contains(bb);
    YList list = new YList();
    list.add(new NodeLabelCandidate(box, label.getModelParameter(), label, internal));
    return list;
  }

  /** Returns the parameter placing the label's anchor at the node centre, upright. */
  public Object getDefaultParameter() {
    return new ModelParameter(0, 0, 0, -1);
  }

  private static double centerX(NodeLayout n) {
    return n.getX() + n.getWidth() / 2;
  }

  private static double centerY(NodeLayout n) {
    return n.getY() + n.getHeight() / 2;
  }

  static final class ModelParameter {
    final double dx;
    final double dy;
    final double upX;
    final double upY;

    ModelParameter(double dx, double dy, double upX, double upY) {
      this.dx = dx;
      this.dy = dy;
      this.upX = upX;
      this.upY = upY;
    }
  }
}
