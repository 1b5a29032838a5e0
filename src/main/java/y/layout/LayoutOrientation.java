package y.layout;

/**
 * Marks layouters with a main flow direction, given as a byte code: 0 top to bottom, 1 left to right,
 * 2 bottom to top, 3 right to left.
 */
public interface LayoutOrientation {
}
