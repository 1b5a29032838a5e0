package y.util;

import java.util.Comparator;

import y.base.DataProvider;
import y.base.Edge;

/**
 * Factory for comparators.
 */
public class Comparators {
  private Comparators() {
  }

  /**
   * Returns a comparator that orders objects by the int the provider yields for them, ascending.
   */
  public static Comparator createIntDataComparator(final DataProvider dp) {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        return compareInts(dp.getInt(o1), dp.getInt(o2));
      }
    };
  }

  /**
   * Returns a comparator that orders edges by the int the provider yields for their targets, ascending.
   */
  public static Comparator createIntDataTargetComparator(final DataProvider dp) {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        return compareInts(dp.getInt(((Edge) o1).target()), dp.getInt(((Edge) o2).target()));
      }
    };
  }

  private static int compareInts(int a, int b) {
    return a < b ? -1 : (a == b ? 0 : 1);
  }
}
