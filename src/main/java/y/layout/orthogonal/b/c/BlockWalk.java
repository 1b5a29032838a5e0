package y.layout.orthogonal.b.c;

import y.base.Graph;
import y.base.YCursor;
import y.base.YList;
import y.layout.orthogonal.b.b.BlockTree;
import y.layout.orthogonal.b.b.TreeElement;
import y.util.GraphHider;

/**
 * A walk over the blocks of a {@link BlockTree}, with the self-loops of the graph (which belong to no block) hidden
 * meanwhile.
 */
public class BlockWalk {
  private final Graph graph;
  private final BlockTree tree;
  private YList blocks;
  private YCursor walk;
  /**
   * Set by hideSelfLoops. unhideSelfLoops needs it, and dispose drops it without unhiding, so
   * unhide before disposing.
   */
  private GraphHider loops;

  /**
   * Creates a walk over the blocks of the decomposition of the graph.
   */
  public BlockWalk(Graph graph, BlockTree tree) {
    this.graph = graph;
    this.tree = tree;
  }

  /**
   * Takes the blocks of the decomposition.
   */
  public void takeBlocks() {
    blocks = tree.getBlocks();
  }

  /**
   * Hides the self-loops of the graph.
   */
  public void hideSelfLoops() {
    loops = new GraphHider(graph);
    loops.hideSelfLoops();
  }

  /**
   * Starts the walk at the first block.
   */
  public void start() {
    // Needs takeBlocks first, since the cursor walks the list held in blocks.
    walk = blocks.cursor();
  }

  /**
   * Returns the next block of the walk, or null at its end.
   */
  public TreeElement next() {
    // The current block is taken before the cursor advances, so null comes only once the cursor
    // has passed the last block.
    if (!walk.ok()) {
      return null;
    }
    TreeElement e = (TreeElement) walk.current();
    walk.next();
    return e;
  }

  /**
   * Ends the walk.
   */
  public void end() {
    walk = null;
  }

  /**
   * Unhides the self-loops.
   */
  public void unhideSelfLoops() {
    loops.unhideAll();
  }

  /**
   * Releases the blocks.
   */
  public void dispose() {
    blocks = null;
    loops = null;
  }
}
