package y.view.hierarchy;

import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;

/**
 * A proxy realizer for group nodes that switches between the realizer of the open group and that of the
 * closed one; its bounds follow the children as far as the current delegate's do.
 */
public class ProxyAutoBoundsNodeRealizer extends ProxyShapeNodeRealizer implements AutoBoundsFeature {
  /** Creates a proxy without delegates. */
  public ProxyAutoBoundsNodeRealizer() {
  }

  /** Creates a proxy like the given realizer; the delegates of a proxy are copied. */
  public ProxyAutoBoundsNodeRealizer(NodeRealizer r) {
    super(r);
  }

  /** Returns a proxy configured like the given realizer. */
  public NodeRealizer createCopy(NodeRealizer r) {
    return new ProxyAutoBoundsNodeRealizer(r);
  }

  /** Returns whether the delegate's bounds follow the children; false without such a delegate. */
  public boolean isAutoBoundsEnabled() {
    NodeRealizer d = getRealizerDelegate();
    return d instanceof AutoBoundsFeature && ((AutoBoundsFeature) d).isAutoBoundsEnabled();
  }

  /** Sets whether the delegate's bounds follow the children, if the delegate can. */
  public void setAutoBoundsEnabled(boolean enabled) {
    NodeRealizer d = getRealizerDelegate();
    if (d instanceof AutoBoundsFeature) {
      ((AutoBoundsFeature) d).setAutoBoundsEnabled(enabled);
    }
  }
}
