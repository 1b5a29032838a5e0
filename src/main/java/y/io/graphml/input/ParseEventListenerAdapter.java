package y.io.graphml.input;

/**
 * A {@link ParseEventListener} that does nothing; subclasses override what they need.
 */
public class ParseEventListenerAdapter implements ParseEventListener {
  /** Does nothing. */
  public void onNodeParsing(ParseEvent event) {
  }

  /** Does nothing. */
  public void onNodeParsed(ParseEvent event) {
  }

  /** Does nothing. */
  public void onEdgeParsed(ParseEvent event) {
  }
}
