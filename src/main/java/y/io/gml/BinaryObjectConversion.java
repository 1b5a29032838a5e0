package y.io.gml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Turns Base64 text holding a Java-serialized value (a String, a primitive wrapper or a Color) back into the
 * object. Data holding any other class are refused.
 */
public class BinaryObjectConversion {
  private static final BinaryObjectConversion INSTANCE = new BinaryObjectConversion();
  /** The classes a value may hold: Number as the wrappers' superclass, float[] as in Color. */
  private static final List VALUE_CLASSES = Arrays.asList(new String[] {"java.lang.String", "java.lang.Boolean",
      "java.lang.Character", "java.lang.Number", "java.lang.Byte", "java.lang.Short", "java.lang.Integer",
      "java.lang.Long", "java.lang.Float", "java.lang.Double", "java.awt.Color", "[F"});

  private BinaryObjectConversion() {
  }

  /** Returns the shared instance. */
  public static BinaryObjectConversion getInstance() {
    return INSTANCE;
  }

  /** Returns the value class of the given name; throws ClassNotFoundException for a name of another class. */
  static Class valueClass(String name) throws ClassNotFoundException {
    // Checked before Class.forName, so no class outside the list is loaded or initialised.
    if (!VALUE_CLASSES.contains(name)) {
      throw new ClassNotFoundException("Not a value class: " + name);
    }
    return Class.forName(name);
  }

  /**
   * Decodes the Base64 text and deserializes the value; throws IllegalArgumentException if that fails or the data
   * hold a class other than the value classes.
   */
  public Object convertToObject(String text) {
    try {
      // The MIME decoder skips line separators in the text; bad Base64 or null text throws here
      // and ends up in the catch below.
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(text))) {
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          // Called for every class descriptor in the stream, superclasses included, which is why
          // Number and float[] are listed; a refused class stops the read before it is loaded.
          if (!VALUE_CLASSES.contains(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "not a value class");
          }
          return super.resolveClass(desc);
        }
      };
      try {
        return in.readObject();
      } finally {
        // Closed even when readObject throws.
        in.close();
      }
    } catch (Exception e) {
      // Every failure, a refused class included, leaves as IllegalArgumentException carrying the
      // cause's text.
      throw new IllegalArgumentException("Cannot deserialize object: " + e);
    }
  }
}
