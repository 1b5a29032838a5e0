package y.view.hierarchy;

/**
 * Feature of a group node realizer whose bounds follow its content.
 */
public interface AutoBoundsFeature {
  /** Returns whether the bounds follow the content. */
  boolean isAutoBoundsEnabled();

  /** Sets whether the bounds follow the content. */
  void setAutoBoundsEnabled(boolean enabled);
}
