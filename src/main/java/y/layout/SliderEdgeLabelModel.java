package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;

/**
 * Edge label model that slides upright labels along the edge path (clipped at the node boxes):
 * centred on the path, or beside it on the left or right side.
 */
public class SliderEdgeLabelModel implements EdgeLabelModel {
  /** Mode: label centres lie on the path. */
  public static final byte CENTER_SLIDER = 0;
  /** Mode: labels lie beside the path, left or right. */
  public static final byte SIDE_SLIDER = 1;

  private static final double DISTANCE = 2;
  private final byte mode;

  /** Creates a model with the given mode. */
  public SliderEdgeLabelModel(byte mode) {
    this.mode = mode;
  }

  /** Returns the parameter for the path position closest to the centre of the box. */
  public Object createModelParameter(OrientedRectangle box, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    YPoint[] path = LayoutTool.getEdgeClippedOnBB(edge, source, target, 0).toArray();
    YPoint c = box.getCenter();
    double total = length(path);
    double best = Double.MAX_VALUE;
    double bestPos = 0;
    byte side = 0;
    double run = 0;
    for (int i = 0; i + 1 < path.length; i++) {
      double dx = path[i + 1].x - path[i].x;
      double dy = path[i + 1].y - path[i].y;
      double len = Math.sqrt(dx * dx + dy * dy);
      double t = len == 0 ? 0 : ((c.x - path[i].x) * dx + (c.y - path[i].y) * dy) / (len * len);
      t = Math.max(0, Math.min(1, t));
      double d = YPoint.distance(c.x, c.y, path[i].x + t * dx, path[i].y + t * dy);
      if (d < best) {
        best = d;
        bestPos = run + t * len;
        // left of the direction (dx, dy) in screen coordinates is (dy, -dx)
        side = (c.x - path[i].x) * dy - (c.y - path[i].y) * dx > 0 ? (byte) 3 : (byte) 4;
      }
      run += len;
    }
    return new ModelParameter(total == 0 ? 0.5 : bestPos / total, mode == CENTER_SLIDER ? 0 : side);
  }

  /** Returns the upright box of the given size at the parameter's position. */
  public OrientedRectangle getLabelPlacement(YDimension size, EdgeLayout edge, NodeLayout source,
      NodeLayout target, Object parameter) {
    return place(size, LayoutTool.getEdgeClippedOnBB(edge, source, target, 0).toArray(), (ModelParameter) parameter);
  }

  /** Returns candidates spread evenly along the path, on both sides for the side slider. */
  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    YPoint[] path = LayoutTool.getEdgeClippedOnBB(edge, source, target, 0).toArray();
    YDimension size = label.getOrientedBox().getSize();
    int n = (int) Math.max(2, Math.min(20, length(path) / Math.max(1, size.width)));
    YList list = new YList();
    for (int i = 0; i <= n; i++) {
      double ratio = i / (double) n;
      if (mode == CENTER_SLIDER) {
        add(list, size, path, new ModelParameter(ratio, (byte) 0), label);
      } else {
        add(list, size, path, new ModelParameter(ratio, (byte) 3), label);
        add(list, size, path, new ModelParameter(ratio, (byte) 4), label);
      }
    }
    return list;
  }

  private void add(YList list, YDimension size, YPoint[] path, ModelParameter p, EdgeLabelLayout label) {
    list.add(new EdgeLabelCandidate(place(size, path, p), p, label, mode == CENTER_SLIDER));
  }

  /** Returns the parameter for the middle of the path (left side for the side slider). */
  public Object getDefaultParameter() {
    return new ModelParameter(0.5, mode == CENTER_SLIDER ? (byte) 0 : (byte) 3);
  }

  private static double length(YPoint[] path) {
    double l = 0;
    for (int i = 0; i + 1 < path.length; i++) {
      l += YPoint.distance(path[i], path[i + 1]);
    }
    return l;
  }

  private static OrientedRectangle place(YDimension size, YPoint[] path, ModelParameter p) {
    double rest = p.ratio * length(path);
    double px = path[0].x;
    double py = path[0].y;
    double ux = 1;
    double uy = 0;
    for (int i = 0; i + 1 < path.length; i++) {
      double len = YPoint.distance(path[i], path[i + 1]);
      if (len == 0) {
        continue;
      }
      ux = (path[i + 1].x - path[i].x) / len;
      uy = (path[i + 1].y - path[i].y) / len;
      double t = Math.min(rest, len);
      px = path[i].x + ux * t;
      py = path[i].y + uy * t;
      rest -= t;
      if (rest <= 0) {
        break;
      }
    }
    if (p.position == 3 || p.position == 4) {
      double nx = p.position == 3 ? uy : -uy;
      double ny = p.position == 3 ? -ux : ux;
      double d = DISTANCE + (Math.abs(nx) * size.width + Math.abs(ny) * size.height) / 2;
      px += nx * d;
      py += ny * d;
    }
    OrientedRectangle box = new OrientedRectangle(0, 0, size.width, size.height);
    box.setCenter(px, py);
    return box;
  }

  /**
   * Position of a slider label: ratio along the path and side (0 on the path, 3 left, 4 right).
   */
  public static class ModelParameter {
    private final double ratio;
    private final byte position;

    ModelParameter(double ratio, byte position) {
      this.ratio = ratio;
      this.position = position;
    }

    /** Returns the position along the whole path, 0 at the source, 1 at the target. */
    public double getAbsRatio() {
      return ratio;
    }

    /** Returns the side: 0 on the path, 3 left, 4 right. */
    public byte getLabelPosition() {
      return position;
    }
  }
}
