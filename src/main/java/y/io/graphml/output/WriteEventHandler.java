package y.io.graphml.output;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the write event listeners of a writer and tells them about the progress of a write.
 */
public class WriteEventHandler {
  private final List listeners = new ArrayList();

  /** Adds a listener. */
  public void addWriteEventListener(WriteEventListener listener) {
    listeners.add(listener);
  }

  void fireNodeWriting(WriteEvent event) {
    for (int i = 0; i < listeners.size(); i++) {
      ((WriteEventListener) listeners.get(i)).onNodeWriting(event);
    }
  }
}
