package y.io.graphml;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.output.GraphMLWriteContext;

/**
 * Maps type (class) names to the names written to GraphML and back.
 */
public interface NameMapper {
  /** Returns the name written for the given type name. */
  String encodeType(String type, GraphMLWriteContext ctx);

  /** Returns the type name for a name read from GraphML. */
  String decodeType(String type, GraphMLParseContext ctx);
}
