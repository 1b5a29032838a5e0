package y.layout.hierarchic;

import y.base.Edge;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

/**
 * Helpers for drawers that keep the inner segments of long edges (dummy to dummy) straight.
 */
public class MedianLinearSegmentDrawer {
  private MedianLinearSegmentDrawer() {
  }

  /**
   * Between each pair of consecutive rows, marks in <code>conflict</code> every edge that crosses an
   * inner segment, and inner segments that cross each other. Two edges cross iff their end nodes lie in
   * opposite order (by <code>xindex</code>) in the two rows.
   */
  static void markConflicts(NodeList[] rows, EdgeMap conflict, NodeMap dummyMap, int[] xindex) {
    for (int i = 0; i < rows.length - 1; i++) {
      EdgeList edges = new EdgeList();
      for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
        for (Edge e = nc.node().firstOutEdge(); e != null; e = e.nextOutEdge()) {
          edges.add(e);
        }
      }
      Edge[] a = (Edge[]) edges.toArray(new Edge[edges.size()]);
      for (int j = 0; j < a.length; j++) {
        if (!dummyMap.getBool(a[j].source()) || !dummyMap.getBool(a[j].target())) {
          continue;
        }
        for (int k = 0; k < a.length; k++) {
          if ((xindex[a[j].source().index()] - xindex[a[k].source().index()])
              * (xindex[a[j].target().index()] - xindex[a[k].target().index()]) < 0) {
            conflict.setBool(a[k], true);
            if (dummyMap.getBool(a[k].source()) && dummyMap.getBool(a[k].target())) {
              conflict.setBool(a[j], true);
            }
          }
        }
      }
    }
  }
}
