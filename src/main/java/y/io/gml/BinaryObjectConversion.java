package y.io.gml;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Base64;

/**
 * Turns Base64 text holding a Java-serialized object back into the object.
 */
public class BinaryObjectConversion {
  private static final BinaryObjectConversion INSTANCE = new BinaryObjectConversion();

  private BinaryObjectConversion() {
  }

  /** Returns the shared instance. */
  public static BinaryObjectConversion getInstance() {
    return INSTANCE;
  }

  /** Decodes the Base64 text and deserializes the object; throws IllegalArgumentException if that fails. */
  public Object convertToObject(String text) {
    try {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(text)));
      try {
        return in.readObject();
      } finally {
        in.close();
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot deserialize object: " + e);
    }
  }
}
