package y.io.gml;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of a GML parser tree. It collects the key/value pairs of one GML list (its scope) in
 * {@link #attributes} and hands each nested list to the child parser registered under the list's key, which
 * gets {@link #begin()} at the list's start and {@link #end()} at its close, after which this parser gets
 * {@link #childFinished(ItemParser)}. A nested list without a child parser is skipped, its keys included.
 */
public class ItemParser {
  /** The values of the current scope by key: Strings, Integers or Doubles. */
  protected Map attributes = new HashMap();
  private final Map children = new HashMap();
  private ItemParser current;
  private int depth;

  /** Creates a parser without children. */
  public ItemParser() {
  }

  /** Registers the parser for the nested lists of the given key, replacing an earlier one. */
  public void addChild(String name, ItemParser child) {
    children.put(name, child);
  }

  /** Called at the start of a scope: clears the attributes. */
  public void begin() {
    attributes.clear();
    current = null;
    depth = 0;
  }

  /** Called at the close of the scope. */
  public void end() {
  }

  /** Called when a child parser has finished a nested list. */
  public void childFinished(ItemParser child) {
  }

  /** Returns what the parser built; this implementation returns the attribute map. */
  public Object getItem() {
    return attributes;
  }

  /** A nested list with the given key starts. */
  public void beginScope(String name) {
    if (depth == 0) {
      current = (ItemParser) children.get(name);
      if (current != null) {
        current.begin();
      }
    } else if (current != null) {
      current.beginScope(name);
    }
    depth++;
  }

  /** The innermost open nested list closes. */
  public void endScope() {
    depth--;
    if (current == null) {
      return;
    }
    if (depth > 0) {
      current.endScope();
    } else {
      ItemParser child = current;
      current = null;
      child.end();
      childFinished(child);
    }
  }

  /** A string value. */
  public void attribute(String key, String value) {
    if (depth == 0) {
      attributes.put(key, value);
    } else if (current != null) {
      current.attribute(key, value);
    }
  }

  /** An integer value. */
  public void attribute(String key, int value) {
    if (depth == 0) {
      attributes.put(key, new Integer(value));
    } else if (current != null) {
      current.attribute(key, value);
    }
  }

  /** A real value. */
  public void attribute(String key, double value) {
    if (depth == 0) {
      attributes.put(key, new Double(value));
    } else if (current != null) {
      current.attribute(key, value);
    }
  }

  /** Puts a value into the attributes of the current scope. */
  public void addAttribute(String key, Object value) {
    attributes.put(key, value);
  }

  /** Returns the value as text, or "" if there is none. */
  public String getString(String key) {
    Object o = attributes.get(key);
    return o == null ? "" : o.toString();
  }

  /** Returns whether the value is true: a non-zero number, Boolean.TRUE or "true"; false if there is none. */
  public boolean getBoolean(String key) {
    Object o = attributes.get(key);
    if (o instanceof Number) {
      return ((Number) o).intValue() != 0;
    }
    return o instanceof Boolean ? ((Boolean) o).booleanValue() : "true".equalsIgnoreCase(getString(key));
  }

  /** Returns the value as a double, or 0 if there is none. */
  public double getDouble(String key) {
    return getDouble(key, 0);
  }

  /** Returns the value as a double, or the default if there is none. */
  public double getDouble(String key, double defaultValue) {
    Object o = attributes.get(key);
    if (o == null) {
      return defaultValue;
    }
    return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(o.toString());
  }

  /** Returns the value as an int, or 0 if there is none. */
  public int getInt(String key) {
    return getInt(key, 0);
  }

  /** Returns the value as an int, or the default if there is none. */
  public int getInt(String key, int defaultValue) {
    return (int) getDouble(key, defaultValue);
  }
}
