package y.util;

import y.base.DataProvider;

/**
 * Base for data providers: subclasses override the accessors they support; the others throw
 * {@link UnsupportedOperationException}.
 */
public abstract class DataProviderAdapter implements DataProvider {
  /** Unsupported unless overridden. */
  public Object get(Object dataHolder) {
    throw new UnsupportedOperationException();
  }

  /** Unsupported unless overridden. */
  public int getInt(Object dataHolder) {
    throw new UnsupportedOperationException();
  }

  /** Unsupported unless overridden. */
  public double getDouble(Object dataHolder) {
    throw new UnsupportedOperationException();
  }

  /** Unsupported unless overridden. */
  public boolean getBool(Object dataHolder) {
    throw new UnsupportedOperationException();
  }
}
