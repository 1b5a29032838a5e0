package y.layout;

/**
 * Rates label candidates.
 */
public interface ProfitModel {
  /** Returns the profit of the candidate, higher is better. */
  double getProfit(LabelCandidate candidate);
}
