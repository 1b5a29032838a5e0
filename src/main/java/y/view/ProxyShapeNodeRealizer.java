package y.view;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import y.base.Node;

/**
 * A node realizer that stands for one of several realizers of the same node: box, selection, labels, hit
 * test and painting go to the current delegate. Without delegates it acts as a shape realizer.
 */
public class ProxyShapeNodeRealizer extends ShapeNodeRealizer {
  private final List realizers = new ArrayList();
  private NodeRealizer delegate;

  /** Creates a proxy without delegates. */
  public ProxyShapeNodeRealizer() {
  }

  /** Creates a proxy like the given realizer; the delegates of a proxy are copied. */
  public ProxyShapeNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof ProxyShapeNodeRealizer) {
      ProxyShapeNodeRealizer p = (ProxyShapeNodeRealizer) r;
      for (int i = 0; i < p.realizers.size(); i++) {
        NodeRealizer copy = ((NodeRealizer) p.realizers.get(i)).createCopy();
        addRealizer(copy);
        if (p.realizers.get(i) == p.delegate) {
          delegate = copy;
        }
      }
    }
  }

  /** Returns a proxy configured like the given realizer. */
  public NodeRealizer createCopy(NodeRealizer r) {
    return new ProxyShapeNodeRealizer(r);
  }

  /** Adds a realizer to choose from; the first one added becomes the delegate. */
  public void addRealizer(NodeRealizer r) {
    realizers.add(r);
    r.setNode(getNode());
    if (delegate == null) {
      delegate = r;
    }
  }

  /** Returns the number of realizers to choose from. */
  public int realizerCount() {
    return realizers.size();
  }

  /** Returns the realizer to choose from at the index. */
  public NodeRealizer getRealizer(int index) {
    return (NodeRealizer) realizers.get(index);
  }

  /** Makes the given realizer the delegate, adding it if needed. */
  public void setRealizerDelegate(NodeRealizer r) {
    if (!realizers.contains(r)) {
      addRealizer(r);
    }
    delegate = r;
  }

  /** Returns the current delegate, or null. */
  public NodeRealizer getRealizerDelegate() {
    return delegate;
  }

  void setNode(Node node) {
    super.setNode(node);
    for (int i = 0; i < realizers.size(); i++) {
      ((NodeRealizer) realizers.get(i)).setNode(node);
    }
  }

  /** Returns the delegate's x. */
  public double getX() {
    return delegate == null ? super.getX() : delegate.getX();
  }

  /** Returns the delegate's y. */
  public double getY() {
    return delegate == null ? super.getY() : delegate.getY();
  }

  /** Returns the delegate's width. */
  public double getWidth() {
    return delegate == null ? super.getWidth() : delegate.getWidth();
  }

  /** Returns the delegate's height. */
  public double getHeight() {
    return delegate == null ? super.getHeight() : delegate.getHeight();
  }

  /** Moves the delegate. */
  public void setLocation(double x, double y) {
    if (delegate == null) {
      super.setLocation(x, y);
    } else {
      delegate.setLocation(x, y);
    }
  }

  /** Resizes the delegate. */
  public void setSize(double width, double height) {
    if (delegate == null) {
      super.setSize(width, height);
    } else {
      delegate.setSize(width, height);
    }
  }

  /** Returns the delegate's selection state. */
  public boolean isSelected() {
    return delegate == null ? super.isSelected() : delegate.isSelected();
  }

  /** Sets the delegate's selection state. */
  public void setSelected(boolean selected) {
    if (delegate == null) {
      super.setSelected(selected);
    } else {
      delegate.setSelected(selected);
    }
  }

  /** Returns the delegate's label count. */
  public int labelCount() {
    return delegate == null ? super.labelCount() : delegate.labelCount();
  }

  /** Returns the delegate's label. */
  public NodeLabel getLabel(int index) {
    return delegate == null ? super.getLabel(index) : delegate.getLabel(index);
  }

  /** Creates a label fit for the delegate. */
  public NodeLabel createNodeLabel() {
    return delegate == null ? super.createNodeLabel() : delegate.createNodeLabel();
  }

  /** Adds the label to the delegate. */
  public void addLabel(NodeLabel label) {
    if (delegate == null) {
      super.addLabel(label);
    } else {
      delegate.addLabel(label);
    }
  }

  /** Tests the delegate. */
  public boolean contains(double x, double y) {
    return delegate == null ? super.contains(x, y) : delegate.contains(x, y);
  }

  /** Paints the delegate. */
  public void paint(Graphics2D g) {
    if (delegate == null) {
      super.paint(g);
    } else {
      delegate.paint(g);
    }
  }
}
