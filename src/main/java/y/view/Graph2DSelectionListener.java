package y.view;

import java.util.EventListener;

/**
 * Listens to selection changes of a Graph2D.
 */
public interface Graph2DSelectionListener extends EventListener {
  /** Called after the selection state of a node, edge or bend changed. */
  void onGraph2DSelectionEvent(Graph2DSelectionEvent e);
}
