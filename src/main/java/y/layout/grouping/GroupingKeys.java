package y.layout.grouping;

import y.layout.Layouter;

/**
 * Data provider keys that describe the group structure of a graph.
 */
public interface GroupingKeys {
  /** Key marking group nodes (boolean). */
  Object GROUP_DPKEY = "y.layout.grouping.GroupingKeys.GROUP_DPKEY";
  /** Key for the id of each node; the same key as {@link Layouter#NODE_ID_DPKEY}. */
  Object NODE_ID_DPKEY = Layouter.NODE_ID_DPKEY;
  /** Key for the id of each node's parent group node (null for top level nodes). */
  Object PARENT_NODE_ID_DPKEY = "y.layout.grouping.GroupingKeys.PARENT_NODE_ID_DPKEY";
  /** Key for the insets (YInsets or java.awt.Insets) of each group node. */
  Object GROUP_NODE_INSETS_DPKEY = "y.layout.grouping.GroupingKeys.GROUP_NODE_INSETS_DPKEY";
  /** Key for the minimum size (YDimension) of each group node. */
  Object MINIMUM_NODE_SIZE_DPKEY = "y.layout.grouping.GroupingKeys.MINIMUM_NODE_SIZE_DPKEY";
}
