package y.io.graphml.input;

/**
 * When an input handler reads its data: before the element's children (ports, nested graph, and for the document
 * the whole graph) or after them.
 */
public final class ParsePrecedence {
  /** Data read before the element's children. */
  public static final ParsePrecedence BEFORE_CHILDREN = new ParsePrecedence();
  /** Data read after the element's children. */
  public static final ParsePrecedence DEFAULT = new ParsePrecedence();

  private ParsePrecedence() {
  }
}
