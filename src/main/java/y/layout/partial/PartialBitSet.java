/*
 * A BitSet whose index search, count and range set/clear are done by checking single bits one at a
 * time, up to size().
 */
package y.layout.partial;

import java.util.BitSet;

class PartialBitSet
extends BitSet
{
  public PartialBitSet()
  {
    super();
  }

  public PartialBitSet(final int nbits)
  {
    super(nbits);
  }

  public int nextSetBit(final int fromIndex)
  {
    // size() is the bit capacity, so bits at or beyond it are not examined; -1 means no set bit
    // was found.
    final int size = this.size();
    for (int i = fromIndex; i < size; i++)
    {
      if (this.get(i))
      {
        return i;
      }
    }
    return -1;
  }

  public int cardinality()
  {
    final int size = this.size();
    int card = 0;
    for (int i = 0; i < size; i++)
    {
      if (this.get(i))
      {
        card++;
      }
    }
    return card;
  }

  /**
   * Half-open range: fromIndex is included, toIndex is not, and nothing changes when fromIndex >=
   * toIndex.
   */
  public void clear(final int fromIndex, final int toIndex)
  {
    for (int i = fromIndex; i < toIndex; i++)
    {
      this.clear(i);
    }
  }

  public void set(final int fromIndex, final int toIndex)
  {
    for (int i = fromIndex; i < toIndex; i++)
    {
      this.set(i);
    }
  }
}
