package y.layout.orthogonal.mincostflow;

/**
 * Debug switch read by {@link MinCostFlow}; stays false.
 */
class DebugFlags {
  /** Debug mode flag; always false. */
  public static boolean debug;
}
