package y.option;

/**
 * Ties the state of option items of an {@link OptionHandler} to the values of other items.
 */
public class ConstraintManager {
  private final OptionHandler handler;

  /** Creates a constraint manager for the given handler. */
  public ConstraintManager(OptionHandler handler) {
    this.handler = handler;
  }

  /** Enables the target item exactly while the source item's value equals the given value. */
  public void setEnabledOnValueEquals(String source, Object value, String target) {
    handler.addEnabledConstraint(source, value, target);
  }
}
