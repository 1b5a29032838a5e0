package y.layout;

import java.util.Map;

import y.base.Edge;
import y.base.Graph;
import y.util.GraphCopier;

/**
 * A copy of a layout graph with its node boxes, edge paths and labels, which knows the
 * original of each copied edge.
 */
public class CopiedLayoutGraph extends DefaultLayoutGraph {
  private Map copyToOriginal;

  /** Copies the given graph through {@link GraphCopier} and {@link LayoutGraphCopyFactory}. */
  public CopiedLayoutGraph(LayoutGraph original) {
    new GraphCopier(new GraphCopier.GraphDataCopyFactory(new LayoutGraphCopyFactory()) {
      protected void postCopyData(Graph source, Graph target, Map originalToCopy, Map toOriginal) {
        copyToOriginal = toOriginal;
      }
    }).copy(original, this);
  }

  /** Returns the original edge of a copied edge. */
  public Object getOriginalEdge(Edge e) {
    return copyToOriginal.get(e);
  }
}
