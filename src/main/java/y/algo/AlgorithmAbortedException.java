package y.algo;

/**
 * Thrown by long running algorithms when the thread running them has been interrupted.
 */
public class AlgorithmAbortedException extends RuntimeException {
  private AlgorithmAbortedException() {
    super("algorithm aborted");
  }

  /**
   * Throws an AlgorithmAbortedException if the current thread has been interrupted; otherwise does nothing.
   */
  public static void check() {
    if (Thread.currentThread().isInterrupted()) {
      throw new AlgorithmAbortedException();
    }
  }
}
