package y.view;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An edge realizer whose look comes from a named configuration registered with the {@link Factory}: a map
 * from implementation interfaces to implementations. A configuration with a {@link Painter} paints the edge
 * with it; otherwise (and for a name that is not registered) the edge is painted as a polyline. It also
 * carries a user data object and named style properties for the painters to use.
 */
public class GenericEdgeRealizer extends EdgeRealizer {
  private static final Factory FACTORY = new Factory();

  private String configuration;
  private Object userData;
  private final Map styleProperties = new HashMap();

  /** Creates a realizer with no configuration. */
  public GenericEdgeRealizer() {
  }

  /** Creates a realizer configured like the given one (configuration, user data, style properties too). */
  public GenericEdgeRealizer(EdgeRealizer r) {
    super(r);
    if (r instanceof GenericEdgeRealizer) {
      GenericEdgeRealizer g = (GenericEdgeRealizer) r;
      configuration = g.configuration;
      userData = g.userData;
      styleProperties.putAll(g.styleProperties);
    }
  }

  /** Returns a generic realizer configured like the given one. */
  public EdgeRealizer createCopy(EdgeRealizer r) {
    return new GenericEdgeRealizer(r);
  }

  /** Returns the factory holding the configurations. */
  public static Factory getFactory() {
    return FACTORY;
  }

  /** Returns the configuration name, or null. */
  public String getConfiguration() {
    return configuration;
  }

  /** Sets the configuration name; it is looked up when the edge is painted. */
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

  /** Returns straight segments through the points. */
  protected GeneralPath createPath(double[] p) {
    GeneralPath path = new GeneralPath();
    path.moveTo((float) p[0], (float) p[1]);
    for (int i = 2; i < p.length; i += 2) {
      path.lineTo((float) p[i], (float) p[i + 1]);
    }
    return path;
  }

  /** Paints with the configuration's painter, or as a polyline with arrows and labels. */
  public void paint(Graphics2D g) {
    Map config = (Map) FACTORY.configurations.get(configuration);
    Painter p = config == null ? null : (Painter) config.get(Painter.class);
    if (p != null) {
      p.paint(this, g);
    } else {
      super.paint(g);
    }
  }

  /** Paints a generic edge; registered in a configuration map under <code>Painter.class</code>. */
  public interface Painter {
    /** Paints the edge of the realizer. */
    void paint(EdgeRealizer context, Graphics2D g);
  }

  /** The registry of the named edge configurations: works like the node realizers' registry. */
  public static class Factory extends GenericNodeRealizer.Factory {
    Factory() {
    }
  }
}
