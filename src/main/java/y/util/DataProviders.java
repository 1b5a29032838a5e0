package y.util;

import y.base.DataProvider;

/**
 * Factory for data providers.
 */
public class DataProviders {
  private DataProviders() {
  }

  /**
   * Returns a provider that yields the given value for every key; the primitive accessors unwrap it
   * (a Number for getInt/getDouble, a Boolean for getBool).
   */
  public static DataProvider createConstantDataProvider(final Object value) {
    return new DataProvider() {
      public Object get(Object dataHolder) {
        return value;
      }

      public int getInt(Object dataHolder) {
        return ((Number) value).intValue();
      }

      public double getDouble(Object dataHolder) {
        return ((Number) value).doubleValue();
      }

      public boolean getBool(Object dataHolder) {
        return ((Boolean) value).booleanValue();
      }
    };
  }
}
