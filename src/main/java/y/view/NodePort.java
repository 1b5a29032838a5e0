package y.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.geom.YPoint;

/**
 * A port of a node: a point on the node, placed relative to the node's box by a
 * {@link NodeScaledPortLocationModel}, that edge ends can be bound to. It carries a configuration name
 * (registered with the {@link Factory}) and a user data object.
 */
public class NodePort {
  private static final Factory FACTORY = new Factory();

  private NodeRealizer realizer;
  private NodeScaledPortLocationModel location = new NodeScaledPortLocationModel(0, 0);
  private String configuration;
  private Object userData;
  private final List sourceEdges = new ArrayList();
  private final List targetEdges = new ArrayList();

  /** Creates a port at the node centre. */
  public NodePort() {
  }

  /** Returns the factory holding the port configurations. */
  public static Factory getFactory() {
    return FACTORY;
  }

  /** Returns the realizer the port belongs to, or null. */
  public NodeRealizer getRealizer() {
    return realizer;
  }

  void setRealizer(NodeRealizer realizer) {
    this.realizer = realizer;
  }

  /** Returns the placement of the port on its node. */
  public NodeScaledPortLocationModel getLocationModel() {
    return location;
  }

  /** Sets the placement of the port on its node. */
  public void setLocationModel(NodeScaledPortLocationModel location) {
    this.location = location;
  }

  /** Returns the port's position; null if it belongs to no realizer. */
  public YPoint getLocation() {
    return realizer == null ? null : location.getLocation(realizer);
  }

  /** Returns the configuration name, or null. */
  public String getConfiguration() {
    return configuration;
  }

  /** Sets the configuration name. */
  public void setConfiguration(String name) {
    configuration = name;
  }

  /** Returns the user data, or null. */
  public Object getUserData() {
    return userData;
  }

  /** Sets the user data. */
  public void setUserData(Object data) {
    userData = data;
  }

  /** Makes the edge start at this port: sets its source point to the port's offset from the node centre. */
  public void bindSourcePort(EdgeRealizer edge) {
    edge.setSourcePoint(offset());
    sourceEdges.add(edge);
  }

  /** Makes the edge end at this port: sets its target point to the port's offset from the node centre. */
  public void bindTargetPort(EdgeRealizer edge) {
    edge.setTargetPoint(offset());
    targetEdges.add(edge);
  }

  private YPoint offset() {
    YPoint p = getLocation();
    return new YPoint(p.x - realizer.getCenterX(), p.y - realizer.getCenterY());
  }

  /** Returns the port of the node realizer the edge was bound to as source, or null. */
  public static NodePort getSourcePort(NodeRealizer node, EdgeRealizer edge) {
    return find(node, edge, true);
  }

  /** Returns the port of the node realizer the edge was bound to as target, or null. */
  public static NodePort getTargetPort(NodeRealizer node, EdgeRealizer edge) {
    return find(node, edge, false);
  }

  private static NodePort find(NodeRealizer node, EdgeRealizer edge, boolean source) {
    for (int i = 0; i < node.portCount(); i++) {
      NodePort p = node.getPort(i);
      if ((source ? p.sourceEdges : p.targetEdges).contains(edge)) {
        return p;
      }
    }
    return null;
  }

  /** The registry of the named port configurations. */
  public static class Factory {
    private final Map configurations = new HashMap();

    Factory() {
    }

    /** Returns the names of the registered configurations. */
    public Collection getAvailableConfigurations() {
      return configurations.keySet();
    }

    /** Registers (or replaces) the configuration of the name with a copy of the map. */
    public void addConfiguration(String name, Map configuration) {
      configurations.put(name, new HashMap(configuration));
    }

    /** Returns a new map for the default configuration. */
    public Map createDefaultConfigurationMap() {
      return new HashMap();
    }
  }
}
