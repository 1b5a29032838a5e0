package y.module;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.NodeMap;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.ParallelEdgeLayouter;
import y.option.ConstraintManager;
import y.option.OptionHandler;
import y.util.DataProviderAdapter;
import y.view.Graph2D;
import y.view.Selections;

/**
* The ParallelEdgeLayoutModule provides an interface for the ParallelEdgeLayouter class, the class responsible for the layout of parallel edges.
* <p>
*	Only the parallel edge stage is run; the core layout leaves the graph unchanged.
*  This module has the following options:
*  <ul>
*	<li><code>SCOPE: ALL_EDGES/SELECTED_EDGES/AT_SELECTED_NODES</code><br>
*	Specifies which edges shall be considered by this module and which not.
*	<br>
*	With <code>ALL_EDGES</code> all edges of the graph are considered.
*	<br>
*	With <code>SELECTED_EDGES</code> only selected edges are considered.
*	<br>
*	With <code>AT_SELECTED_NODES</code> all edges adjacent to selected nodes are considered.
*	
*  	<li><code>USE_SELECTED_EDGES_AS_MASTER: true/false</code><br>
*   When this option is set, selected edges will be treated as leading edges.
*	
*  	<li><code>CONSIDER_EDGE_DIRECTION: true/false</code><br>
*   This option indicates whether or not the direction of edges is considered.
*
*	<li><code>USE_ADAPTIVE_LINE_DISTANCE: true/false</code><br>
*	This option indicates whether or not adaptive line distances are used.
*
*	<li><code>LINE_DISTANCE: Integer between 0 and 50</code><br>
*	Specifies the distance between parallel edges.
*
*	<li><code>JOINS_ENDS: true/false</code><br>
*	This option indicates whether or not the ends of parallel edges should be joined together.
*
*	<li><code>JOIN_DISTANCE: Integer between 0 and 50</code><br>
*	Specifies the distance at which the ends of parallel edges are joined. Only enabled if <code>JOINS_ENDS</code> is set.
*  </ul>
*@see y.layout.ParallelEdgeLayouter
*/
public class ParallelEdgeLayoutModule extends LayoutModule {
  
  // option names
  static final private String MODULE_NAME =
    "PARALLEL_EDGES";
  static final private String CONSIDER_EDGE_DIRECTION_OPTION =
    "CONSIDER_EDGE_DIRECTION";
  static final private String USE_ADAPTIVE_LINE_DISTANCE_OPTION =
    "USE_ADAPTIVE_LINE_DISTANCE";
  static final private String LINE_DISTANCE_OPTION =
    "LINE_DISTANCE";
  static final private String JOINS_ENDS_OPTION =
    "JOINS_ENDS";
  static final private String JOIN_DISTANCE_OPTION =
    "JOIN_DISTANCE";
  static final private String USE_SELECTED_EDGES_AS_MASTER_OPTION =
            "USE_SELECTED_EDGES_AS_MASTER";

  static final private String SCOPE_OPTION =
    "SCOPE";
  static final private String ALL_EDGES_VALUE =
    "ALL_EDGES";
  static final private String SELECTED_EDGES_VALUE =
    "SELECTED_EDGES";
  static final private String AT_SELECTED_NODES_VALUE =
    "AT_SELECTED_NODES";
  
  // strings for enum
  private String[] SCOPE_VALUES = {
        ALL_EDGES_VALUE,
        SELECTED_EDGES_VALUE,
        AT_SELECTED_NODES_VALUE,
  };


  /**
   * Constructs the ParallelEdgeLayoutModule
   */
  public ParallelEdgeLayoutModule() {
    super(MODULE_NAME,
          "Alex Sample",
          "layout parallel edges");
  }
    

  // create the option handler
  public OptionHandler createOptionHandler() {
    OptionHandler op = new OptionHandler(getModuleName());
    ConstraintManager cm = new ConstraintManager(op);

    // This instance only supplies default values for the options; the layout runs on the one owned
    // by the multi-stage layouter.
    final ParallelEdgeLayouter peLayouter = new ParallelEdgeLayouter();
    
    // Index 0 makes ALL_EDGES the default scope.
    op.addEnum(SCOPE_OPTION, SCOPE_VALUES, 0);
    op.addBool(USE_SELECTED_EDGES_AS_MASTER_OPTION, false);

    op.addBool(
      CONSIDER_EDGE_DIRECTION_OPTION,
        peLayouter.isDirectedModeEnabled());
    op.addBool(
            USE_ADAPTIVE_LINE_DISTANCE_OPTION,
        peLayouter.isUsingAdaptiveLineDistances());
    // The cast drops any fraction of the default; for example, 7.5 becomes 7. Values are limited
    // to 0..50.
    op.addInt(
            LINE_DISTANCE_OPTION,
        (int) peLayouter.getLineDistance(),
      0, 50);
    op.addBool(
            JOINS_ENDS_OPTION,
        peLayouter.isJoinEndsEnabled());
    op.addInt(
            JOIN_DISTANCE_OPTION,
        (int) peLayouter.getAbsJoinEndDistance(),
      0, 50);
    // Join distance is editable only while JOINS_ENDS is true, but its value is still forwarded on
    // every run.
    cm.setEnabledOnValueEquals(JOINS_ENDS_OPTION,
                               Boolean.TRUE,
                               JOIN_DISTANCE_OPTION
                              );
    return op;
  }


  public void mainrun() {
    // retrieve option handler
    OptionHandler op = getOptionHandler();

    // create properly configured CanonicMultiStageLayouter
    CanonicMultiStageLayouter cmsl = new CanonicMultiStageLayouter() {
      // The core does nothing, so only the parallel edge stage changes the graph.
      protected void doLayoutCore(LayoutGraph g) {
      }

      // Report success for any graph, so the layout is never refused for lack of a core.
      protected boolean canLayoutCore(LayoutGraph g) {
        return true;
      }
    };
    Graph2D graph = getGraph2D ();

    // evaluate which edges to propagate to algorithm based on SCOPE setting
    String scope = op.getString(SCOPE_OPTION);
    // Keep whatever scope provider was registered before, so it can be put back once the layout is
    // done.
    DataProvider oldScope = graph.getDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY);
    if (scope.equals(SELECTED_EDGES_VALUE)) {
      // The edge selection is captured now; later selection changes do not affect this run.
      final EdgeMap scopeEdges = Selections.createSelectionEdgeMap(graph);
      graph.addDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY, scopeEdges);
    } else if (scope.equals(AT_SELECTED_NODES_VALUE)) {
      // AT_SELECTED_NODES
      final NodeMap node2IsSelected = Selections.createSelectionNodeMap(graph);
      graph.addDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY,
          new DataProviderAdapter() {
        // An edge is in scope if either of its end nodes was selected when the map was made.
        public boolean getBool(Object dataHolder) {
          Edge edge = (Edge)dataHolder;
          return (node2IsSelected.getBool(edge.source())
                  || node2IsSelected.getBool(edge.target()));
        }
      });
    } else {
      // ALL_EDGES
      if (graph.getDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY) != null) {
        graph.removeDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY);
      }
    }

    if (op.getBool(USE_SELECTED_EDGES_AS_MASTER_OPTION)) {
        graph.addDataProvider(ParallelEdgeLayouter.LEADING_EDGE_DPKEY,
                              Selections.createSelectionEdgeMap(graph));
    }
    
    // initialize multi-stage with only ParallelEdgeLayouter enabled
    cmsl.enableOnlyCore();
    // enableOnlyCore is called first, so the parallel edge stage must be switched on after it.
    cmsl.setParallelEdgeLayouterEnabled(true);
    ParallelEdgeLayouter peLayouter = (ParallelEdgeLayouter) cmsl.getParallelEdgeLayouter();
    // Always off here; no option controls it.
    peLayouter.setLeadingEdgeAdjustmentEnabled(false);

    // retrieve configuration settings and forward them to ParallelEdgeLayouter
    peLayouter.setDirectedModeEnabled(op.getBool(CONSIDER_EDGE_DIRECTION_OPTION));
    peLayouter.setUsingAdaptiveLineDistances(op.getBool(USE_ADAPTIVE_LINE_DISTANCE_OPTION));
    peLayouter.setLineDistance(op.getInt(LINE_DISTANCE_OPTION));
    
    peLayouter.setJoinEndsEnabled(op.getBool(JOINS_ENDS_OPTION));
    peLayouter.setAbsJoinEndDistance(op.getInt(JOIN_DISTANCE_OPTION));
    
    // arrange edges
    launchLayouter(cmsl, false);

    // Same test as when the provider was added, so it is removed only if this method added it.
    if (op.getBool(USE_SELECTED_EDGES_AS_MASTER_OPTION)) {
        graph.removeDataProvider(ParallelEdgeLayouter.LEADING_EDGE_DPKEY);
    }
    // Remove the scope provider installed above before putting back the saved one. For ALL_EDGES
    // this is already gone, so the check avoids a second removal.
    if (graph.getDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY) != null) {
      graph.removeDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY);
    }
    if (oldScope != null) {
      graph.addDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY, oldScope);
    }
  }
  
}
