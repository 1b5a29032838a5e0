package y.layout.router;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.layout.LayoutGraph;
import y.layout.PortCandidate;
import y.layout.PortConstraint;

/**
 * Reads the port candidates of edge ends.
 */
class PortCandidateSupport {
  private PortCandidateSupport() {
  }

  /** Returns the port candidates of the source or target end of the edge, or <code>null</code>. */
  static Collection getCandidates(LayoutGraph graph, Edge e, boolean source) {
    DataProvider dp = graph.getDataProvider(source ? PortCandidate.SOURCE_PCLIST_DPKEY : PortCandidate.TARGET_PCLIST_DPKEY);
    return dp == null ? null : (Collection) dp.get(e);
  }

  /** Returns the candidates lying on the side a port constraint at that end asks for. */
  static Collection filterCandidates(LayoutGraph graph, Edge e, Collection candidates, boolean source) {
    PortConstraint pc = source ? PortConstraint.getSPC(graph, e) : PortConstraint.getTPC(graph, e);
    if (candidates == null || pc == null || pc.isAtAnySide()) {
      return candidates;
    }
    Collection result = new ArrayList();
    for (Iterator it = candidates.iterator(); it.hasNext();) {
      PortCandidate candidate = (PortCandidate) it.next();
      if ((candidate.getDirection() & pc.getSide()) != 0) {
        result.add(candidate);
      }
    }
    return result;
  }
}
