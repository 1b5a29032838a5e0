package y.layout.hierarchic;

import java.util.Comparator;

import y.base.Edge;

/**
 * Compares edges by the positions of their end nodes, read from a live array indexed by node index.
 * Mode 0: target position; 1: source position; 3: target, then source; 4: source, then target.
 */
class EdgePositionComparator implements Comparator {
  private final int[] positions;
  private final byte mode;

  EdgePositionComparator(int[] positions, byte mode) {
    this.positions = positions;
    this.mode = mode;
  }

  public int compare(Object o1, Object o2) {
    Edge e1 = (Edge) o1;
    Edge e2 = (Edge) o2;
    // Positions are read at compare time, so the array must hold the order being sorted for.
    int s = positions[e1.source().index()] - positions[e2.source().index()];
    int t = positions[e1.target().index()] - positions[e2.target().index()];
    switch (mode) {
      case 0:
        return t;
      case 1:
        return s;
      case 3:
        return t != 0 ? t : s;
      // Any mode other than 0, 1 and 3 orders by source, then target.
      default:
        return s != 0 ? s : t;
    }
  }
}
