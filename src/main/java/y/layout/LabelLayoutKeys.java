package y.layout;

/**
 * Data provider keys for {@link LabelLayoutData} arrays of nodes and edges.
 */
public interface LabelLayoutKeys {
  /** Key for the LabelLayoutData[] of each edge. */
  Object EDGE_LABEL_LAYOUT_KEY = "y.layout.LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY";
  /** Key for the LabelLayoutData[] of each node. */
  Object NODE_LABEL_LAYOUT_KEY = "y.layout.LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY";
}
