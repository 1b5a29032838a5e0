package y.layout.hierarchic.incremental;

/**
 * Stores constraints on the order of nodes within their layer for the next runs of the layouter
 * that created it ({@link y.layout.hierarchic.IncrementalHierarchicLayouter#createSequenceConstraintFactory}).
 * Constraints between nodes of different layers have no effect.
 */
public interface SequenceConstraintFactory {
  /** Places <code>before</code> left of <code>reference</code>. */
  void addPlaceNodeBeforeConstraint(Object reference, Object before);

  /** Places <code>after</code> right of <code>reference</code>. */
  void addPlaceNodeAfterConstraint(Object reference, Object after);

  /** Removes the constraints from the graph. */
  void dispose();
}
