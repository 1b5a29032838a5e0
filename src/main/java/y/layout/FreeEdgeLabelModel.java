package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;

/**
 * Edge label model that can place a label anywhere: the parameter keeps the label's anchor as
 * offset from the absolute source port and its up vector.
 */
public class FreeEdgeLabelModel implements EdgeLabelModel {

  /** Creates the model. */
  public FreeEdgeLabelModel() {
  }

  /** Returns the parameter that reproduces the given box exactly. */
  public Object createModelParameter(OrientedRectangle box, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    YPoint s = sourcePort(edge, source);
    return new FreeNodeLabelModel.ModelParameter(box.getAnchorX() - s.x, box.getAnchorY() - s.y,
        box.getUpX(), box.getUpY());
  }

  /** Returns the box of the given size at the parameter's offset from the source port. */
  public OrientedRectangle getLabelPlacement(YDimension size, EdgeLayout edge, NodeLayout source,
      NodeLayout target, Object parameter) {
    FreeNodeLabelModel.ModelParameter p = (FreeNodeLabelModel.ModelParameter) parameter;
    YPoint s = sourcePort(edge, source);
    return new OrientedRectangle(s.x + p.dx, s.y + p.dy, size.width, size.height, p.upX, p.upY);
  }

  /** Returns the label's current position as the only candidate. */
  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    YList list = new YList();
    list.add(new EdgeLabelCandidate(getLabelPlacement(label.getOrientedBox().getSize(), edge, source, target,
        label.getModelParameter()), label.getModelParameter(), label, false));
    return list;
  }

  /** Returns the parameter placing the label's anchor at the source port, upright. */
  public Object getDefaultParameter() {
    return new FreeNodeLabelModel.ModelParameter(0, 0, 0, -1);
  }

  private static YPoint sourcePort(EdgeLayout edge, NodeLayout n) {
    YPoint sp = edge.getSourcePoint();
    return new YPoint(n.getX() + n.getWidth() / 2 + sp.x, n.getY() + n.getHeight() / 2 + sp.y);
  }
}
