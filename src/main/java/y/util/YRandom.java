package y.util;

import java.util.Random;

/**
 * Random number generator with some helpers.
 */
public class YRandom extends Random {
  /**
   * Creates a generator with the given seed.
   */
  public YRandom(long seed) {
    super(seed);
  }

  /**
   * Returns <code>n</code> distinct values from <code>[min, max)</code> in random order.
   */
  public int[] getUniqueArray(int n, int min, int max) {
    int range = max - min;
    if (n > range) {
      throw new IllegalArgumentException("cannot draw " + n + " distinct values from " + range);
    }
    int[] all = new int[range];
    for (int i = 0; i < range; i++) {
      all[i] = min + i;
    }
    int[] result = new int[n];
    for (int i = 0; i < n; i++) {
      int j = i + nextInt(range - i);
      int t = all[j];
      all[j] = all[i];
      all[i] = t;
      result[i] = t;
    }
    return result;
  }
}
