package graph.layout.labeling;

import java.util.BitSet;

/**
 * Fixed-size bit set used for the occupancy grids of {@link LabelPlacer}.
 */
class GridBitSet extends BitSet {
  /**
   * A negative nbits makes BitSet throw NegativeArraySizeException; all bits start clear.
   */
  GridBitSet(int nbits) {
    super(nbits);
  }
}
