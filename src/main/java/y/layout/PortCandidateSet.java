package y.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The port candidates of a node, each with the number of edge ends it can take.
 * An empty set leaves the ports unrestricted.
 */
public class PortCandidateSet {
  /** Key for the PortCandidateSet of each node. */
  public static final Object NODE_DP_KEY = "y.layout.PortCandidateSet.NODE_DP_KEY";

  private final List entries = new ArrayList();

  /** Creates an empty set. */
  public PortCandidateSet() {
  }

  /** Adds a candidate that takes up to <code>capacity</code> edge ends. */
  public Entry add(PortCandidate candidate, int capacity) {
    Entry e = new Entry(candidate, capacity);
    entries.add(e);
    return e;
  }

  /** Returns an iterator over the {@link Entry}s in insertion order. */
  public Iterator getEntries() {
    return entries.iterator();
  }

  /**
   * A candidate with its capacity.
   */
  public static class Entry {
    private final PortCandidate candidate;
    private final int capacity;

    Entry(PortCandidate candidate, int capacity) {
      this.candidate = candidate;
      this.capacity = capacity;
    }

    /** Returns the candidate. */
    public PortCandidate getPortCandidate() {
      return candidate;
    }

    /** Returns the number of edge ends the candidate takes. */
    public int getCapacity() {
      return capacity;
    }
  }
}
