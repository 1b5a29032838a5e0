package y.io.graphml.input;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the parse event listeners of a parser and tells them about the progress of a read.
 */
public class ParseEventHandler {
  private final List listeners = new ArrayList();

  /** Adds a listener. */
  public void addParseEventListener(ParseEventListener listener) {
    listeners.add(listener);
  }

  void fire(int kind, ParseEvent event) {
    for (int i = 0; i < listeners.size(); i++) {
      ParseEventListener l = (ParseEventListener) listeners.get(i);
      if (kind == 0) {
        l.onNodeParsing(event);
      } else if (kind == 1) {
        l.onNodeParsed(event);
      } else {
        l.onEdgeParsed(event);
      }
    }
  }
}
