package y.io.graphml.output;

/**
 * Listens to the progress of a write.
 */
public interface WriteEventListener {
  /** Called when a node element is opened, before its content, so attributes may still be added. */
  void onNodeWriting(WriteEvent event);
}
