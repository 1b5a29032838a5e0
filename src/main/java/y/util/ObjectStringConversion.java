package y.util;

import java.awt.Color;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import y.io.GMLIOHandler;

/**
 * Turns text into values of a given class: Strings, Colors (<code>#RRGGBB</code> or <code>#RRGGBBAA</code>),
 * and classes with a static <code>valueOf(String)</code> method or a String constructor (the wrapper types).
 */
public class ObjectStringConversion {
  private static final ObjectStringConversion INSTANCE = new ObjectStringConversion();

  private ObjectStringConversion() {
  }

  /** Returns the shared instance. */
  public static ObjectStringConversion getInstance() {
    return INSTANCE;
  }

  /** Returns the value of the given class the text stands for; throws IllegalArgumentException if there is none. */
  public Object convertToObject(String text, Class type) {
    if (type == String.class) {
      return text;
    }
    if (type == Color.class) {
      return GMLIOHandler.decodeColor(text);
    }
    try {
      try {
        Method m = type.getMethod("valueOf", new Class[] {String.class});
        if (Modifier.isStatic(m.getModifiers()) && type.isAssignableFrom(m.getReturnType())) {
          return m.invoke(null, new Object[] {text});
        }
      } catch (NoSuchMethodException e) {
        // no valueOf: try the constructor
      }
      return type.getConstructor(new Class[] {String.class}).newInstance(new Object[] {text});
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot convert \"" + text + "\" to " + type.getName() + ": " + e);
    }
  }
}
