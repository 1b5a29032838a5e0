package y.io.graphml.graph2d;

import y.io.graphml.output.SerializationHandler;

/**
 * A resource registered for writing once, referred to by its id.
 */
public interface ResourceDescriptor {
  /** Returns the id the resource is written and referred to with. */
  String getId();

  /** Returns the type name written with the resource, or <code>null</code>. */
  String getClassName();

  /** Returns the handler that writes the resource, or <code>null</code> for the context's handlers. */
  SerializationHandler getEncoder();

  /** Returns the resource. */
  Object getResource();
}
