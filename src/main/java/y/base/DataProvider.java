package y.base;

/**
 * Read access to data associated with objects.
 */
public interface DataProvider {
  /** Returns the object stored for the key, or null. */
  Object get(Object dataHolder);

  /** Returns the int stored for the key, or 0. */
  int getInt(Object dataHolder);

  /** Returns the double stored for the key, or 0. */
  double getDouble(Object dataHolder);

  /** Returns the boolean stored for the key, or false. */
  boolean getBool(Object dataHolder);
}
