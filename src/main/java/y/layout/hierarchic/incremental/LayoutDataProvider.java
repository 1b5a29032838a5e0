package y.layout.hierarchic.incremental;

/**
 * Layout data of one run of {@link y.layout.hierarchic.IncrementalHierarchicLayouter} that is handed to its
 * stages. The present stages read nothing from it.
 */
public interface LayoutDataProvider {
}
