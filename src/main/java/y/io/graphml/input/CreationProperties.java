package y.io.graphml.input;

import java.util.HashMap;

/**
 * Properties of one node, port or edge being read (keys in {@link CreationPropertyKeys}), set by listeners and
 * input handlers and used to create and finish the element. Each element gets fresh ones.
 */
public class CreationProperties extends HashMap {
  /** Creates empty properties. */
  public CreationProperties() {
  }
}
