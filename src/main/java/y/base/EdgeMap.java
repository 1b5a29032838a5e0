package y.base;

/**
 * A data map keyed by edges.
 */
public interface EdgeMap extends DataMap {
}
