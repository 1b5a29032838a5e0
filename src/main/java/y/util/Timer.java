package y.util;

/**
 * Stop watch that measures elapsed wall-clock time.
 */
public class Timer {
  private long startTime = -1;

  /**
   * Starts the time measurement; a running timer keeps running.
   */
  public void start() {
    if (startTime < 0) {
      startTime = System.currentTimeMillis();
    }
  }

  /**
   * Sets the measured time to zero; a running timer keeps running from now.
   */
  public void reset() {
    if (startTime >= 0) {
      startTime = System.currentTimeMillis();
    }
  }

  /**
   * Returns the elapsed time, e.g. <code>"42ms"</code>.
   */
  public String toString() {
    return (startTime < 0 ? 0 : System.currentTimeMillis() - startTime) + "ms";
  }
}
