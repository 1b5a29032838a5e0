package y.base;

/**
 * Data that can be read and written.
 */
public interface DataMap extends DataProvider, DataAcceptor {
}
