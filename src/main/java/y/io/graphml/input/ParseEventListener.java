package y.io.graphml.input;

/**
 * Listens to the progress of a read.
 */
public interface ParseEventListener {
  /** Called for a node element before its node is created; its creation properties can still be set. */
  void onNodeParsing(ParseEvent event);

  /** Called when a node and all its data, ports and children are read. */
  void onNodeParsed(ParseEvent event);

  /** Called when an edge and its data are read. */
  void onEdgeParsed(ParseEvent event);
}
