package y.module;

import y.layout.Layouter;
import y.option.OptionHandler;
import y.view.Graph2D;

/**
 * Base class of modules that lay out a Graph2D with settings kept in an {@link OptionHandler}.
 */
public abstract class LayoutModule {
  private final String moduleName;
  private OptionHandler optionHandler;
  private Graph2D graph;

  /** Creates a module with the given name; author and description are not kept. */
  protected LayoutModule(String name, String author, String description) {
    this.moduleName = name;
  }

  /** Returns the name of this module. */
  public String getModuleName() {
    return moduleName;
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

  /** Runs the layouter on the module's graph and updates its views (<code>buffered</code> is not used). */
  protected void launchLayouter(Layouter layouter, boolean buffered) {
    layouter.doLayout(graph);
    graph.updateViews();
  }
}
