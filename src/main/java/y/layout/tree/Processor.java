package y.layout.tree;

import y.base.DataMap;

/**
 * Changes the graph before a {@link GenericTreeLayouter} run and undoes the change after it.
 */
public interface Processor {
  /** Prepares the graph; may add nodes and register their placer, port assignment and comparator in the maps. */
  void preProcess(DataMap nodePlacerMap, DataMap portAssignmentMap, DataMap comparatorMap);

  /** Restores the graph after the layout, keeping the computed geometry. */
  void postProcess();
}
