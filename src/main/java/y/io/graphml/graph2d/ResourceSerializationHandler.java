package y.io.graphml.graph2d;

import java.util.Collection;

import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.XmlWriter;

/**
 * Collects resources (such as images) shared by several elements, so that each is written once and referred to
 * by id.
 */
public interface ResourceSerializationHandler {
  /** Registers the resource (once) and returns its descriptor. */
  ResourceDescriptor registerResource(Object resource, SerializationHandler encoder);

  /** Registers the resource (once) with a type name and returns its descriptor. */
  ResourceDescriptor registerResource(Object resource, SerializationHandler encoder, String className);

  /** Returns the descriptors of the registered resources. */
  Collection getDescriptors();

  /** Tells whether the resource is registered. */
  boolean isRegistered(Object resource);

  /** Writes all registered resources. */
  void writeResources(GraphMLWriteContext ctx, XmlWriter writer) throws GraphMLWriteException;
}
