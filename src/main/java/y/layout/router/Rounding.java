package y.layout.router;

/**
 * Rounds values to a number of decimal places.
 */
class Rounding {
  private Rounding() {
  }

  /** Rounds the value to the given number of decimals. */
  static double round(double value, int decimals) {
    double f = Math.pow(10, decimals);
    return Math.floor(value * f + 0.5) / f;
  }

  /** Rounds the value up to the given number of decimals. */
  static double ceil(double value, int decimals) {
    double f = Math.pow(10, decimals);
    double r = round(value, decimals);
    return Math.abs(r - value) < 1e-9 ? r : Math.ceil(value * f) / f;
  }

  /** Rounds the value down to the given number of decimals. */
  static double floor(double value, int decimals) {
    double f = Math.pow(10, decimals);
    double r = round(value, decimals);
    return Math.abs(r - value) < 1e-9 ? r : Math.floor(value * f) / f;
  }
}
