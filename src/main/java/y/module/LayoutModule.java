package y.module;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.Layouter;
import y.option.OptionHandler;
import y.view.Graph2D;

/**
 * Base class of modules that lay out a Graph2D with settings kept in an {@link OptionHandler}.
 */
public abstract class LayoutModule {
  private final String moduleName;
  private final String author;
  private final String description;
  private OptionHandler optionHandler;
  private Graph2D graph;

  /** Creates a module with the given name, author and description. */
  protected LayoutModule(String name, String author, String description) {
    this.moduleName = name;
    this.author = author;
    this.description = description;
  }

  /** Returns the name of this module. */
  public String getModuleName() {
    return moduleName;
  }

  /** Returns the author of this module. */
  public String getAuthor() {
    return author;
  }

  /** Returns what this module does. */
  public String getDescription() {
    return description;
  }

  /** Creates the option handler holding this module's settings. */
  protected abstract OptionHandler createOptionHandler();

  /** Returns the option handler, creating it on first use. */
  public OptionHandler getOptionHandler() {
    if (optionHandler == null) {
      optionHandler = createOptionHandler();
    }
    return optionHandler;
  }

  /** Returns the graph the module runs on. */
  public Graph2D getGraph2D() {
    return graph;
  }

  /** Runs the module on the given graph. */
  public void start(Graph2D graph) {
    this.graph = graph;
    try {
      mainrun();
    } finally {
      this.graph = null;
    }
  }

  /** Does the module's work on {@link #getGraph2D()}. */
  protected abstract void mainrun();

  /**
   * Runs the layouter on the module's graph and updates its views. If <code>buffered</code>,
   * node boxes and edge paths are restored when the layouter throws.
   */
  protected void launchLayouter(Layouter layouter, boolean buffered) {
    Map saved = new HashMap();
    if (buffered) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        saved.put(nc.node(), graph.getRectangle(nc.node()));
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        saved.put(ec.edge(), graph.getPath(ec.edge()));
      }
    }
    try {
      layouter.doLayout(graph);
    } catch (RuntimeException ex) {
      for (Iterator it = saved.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        if (entry.getKey() instanceof Node) {
          YRectangle r = (YRectangle) entry.getValue();
          graph.setSize((Node) entry.getKey(), r.width, r.height);
          graph.setLocation((Node) entry.getKey(), r.x, r.y);
        } else {
          graph.setPath((Edge) entry.getKey(), (YPointPath) entry.getValue());
        }
      }
      throw ex;
    }
    graph.updateViews();
  }
}
