package y.view;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A node realizer whose look comes from a named configuration registered with the {@link Factory}: a map
 * from implementation interfaces to implementations. A configuration with a {@link Painter} paints the node
 * with it; otherwise (and for a name that is not registered) the node is painted as a filled, outlined box.
 * It also carries a user data object and named style properties for the painters to use.
 */
public class GenericNodeRealizer extends NodeRealizer {
  private static final Factory FACTORY = new Factory();

  private String configuration;
  private Object userData;
  private final Map styleProperties = new HashMap();

  /** Creates a realizer with no configuration. */
  public GenericNodeRealizer() {
  }

  /** Creates a realizer configured like the given one (configuration, user data, style properties too). */
  public GenericNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof GenericNodeRealizer) {
      GenericNodeRealizer g = (GenericNodeRealizer) r;
      configuration = g.configuration;
      userData = g.userData;
      styleProperties.putAll(g.styleProperties);
    }
  }

  /** Returns a generic realizer configured like the given one. */
  public NodeRealizer createCopy(NodeRealizer r) {
    return new GenericNodeRealizer(r);
  }

  /** Returns the factory holding the configurations. */
  public static Factory getFactory() {
    return FACTORY;
  }

  /** Returns the configuration name, or null. */
  public String getConfiguration() {
    return configuration;
  }

  /** Sets the configuration name; it is looked up when the node is painted. */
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

  /** Returns the style property of the name, or null. */
  public Object getStyleProperty(String key) {
    return styleProperties.get(key);
  }

  /** Sets a style property. */
  public void setStyleProperty(String key, Object value) {
    styleProperties.put(key, value);
  }

  /** Returns the names of the style properties. */
  public Set getStylePropertyKeys() {
    return styleProperties.keySet();
  }

  /** Paints with the configuration's painter, or fills and outlines the box. */
  protected void paintNode(Graphics2D g) {
    Map config = (Map) FACTORY.configurations.get(configuration);
    Painter p = config == null ? null : (Painter) config.get(Painter.class);
    if (p != null) {
      p.paint(this, g);
      return;
    }
    Shape box = getBoundingBox();
    if (getFillColor() != null) {
      g.setColor(getFillColor());
      g.fill(box);
    }
    if (getLineColor() != null) {
      g.setColor(getLineColor());
      g.setStroke(getLineType());
      g.draw(box);
    }
  }

  /** Paints a generic node; registered in a configuration map under <code>Painter.class</code>. */
  public interface Painter {
    /** Paints the node of the realizer, without labels. */
    void paint(NodeRealizer context, Graphics2D g);
  }

  /** The registry of the named configurations. */
  public static class Factory {
    final Map configurations = new HashMap();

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

    /** Returns a new map for the default configuration, to which implementations can be added. */
    public Map createDefaultConfigurationMap() {
      return new HashMap();
    }
  }
}
