package y.base;

/**
 * Write access to data associated with objects.
 */
public interface DataAcceptor {
  /** Stores an object for the key. */
  void set(Object dataHolder, Object value);

  /** Stores an int for the key. */
  void setInt(Object dataHolder, int value);

  /** Stores a double for the key. */
  void setDouble(Object dataHolder, double value);

  /** Stores a boolean for the key. */
  void setBool(Object dataHolder, boolean value);
}
