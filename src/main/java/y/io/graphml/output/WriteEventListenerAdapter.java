package y.io.graphml.output;

/**
 * A {@link WriteEventListener} that does nothing; subclasses override what they need.
 */
public class WriteEventListenerAdapter implements WriteEventListener {
  /** Does nothing. */
  public void onNodeWriting(WriteEvent event) {
  }
}
