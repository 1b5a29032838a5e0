package y.option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named set of option items (enum, bool and int), each read back and changed by its name.
 */
public class OptionHandler {
  private final String name;
  private final Map items = new LinkedHashMap();
  private final List constraints = new ArrayList();

  /** Creates an empty option handler with the given name. */
  public OptionHandler(String name) {
    this.name = name;
  }

  /** Adds an item whose value is one of the given strings, initially the one at the index. */
  public void addEnum(String name, String[] values, int index) {
    add(name, values[index], values, 0, 0);
  }

  /** Adds a boolean item. */
  public void addBool(String name, boolean value) {
    add(name, Boolean.valueOf(value), null, 0, 0);
  }

  /** Adds an integer item with the range min..max. */
  public void addInt(String name, int value, int min, int max) {
    add(name, new Integer(value), null, min, max);
  }

  private void add(String name, Object value, String[] values, int min, int max) {
    Item item = new Item();
    item.values = values;
    item.min = min;
    item.max = max;
    items.put(name, item);
    set(name, value);
  }

  /**
   * Sets the value of an item; it must be one of an enum item's strings, a Boolean for a bool
   * item and an Integer in range for an int item.
   * @throws IllegalArgumentException for other values or unknown names
   */
  public void set(String name, Object value) {
    Item item = item(name);
    boolean ok;
    if (item.values != null) {
      ok = Arrays.asList(item.values).contains(value);
    } else if (value instanceof Integer) {
      int i = ((Integer) value).intValue();
      ok = (item.value == null || item.value instanceof Integer) && i >= item.min && i <= item.max;
    } else {
      ok = value instanceof Boolean && (item.value == null || item.value instanceof Boolean);
    }
    if (!ok) {
      throw new IllegalArgumentException(value + " is no value for " + this.name + "." + name);
    }
    item.value = value;
    for (int i = 0; i < constraints.size(); i++) {
      applyConstraint((Object[]) constraints.get(i));
    }
  }

  /** Returns the value of an enum item (or any item as a string). */
  public String getString(String name) {
    return String.valueOf(item(name).value);
  }

  /** Returns the value of a bool item. */
  public boolean getBool(String name) {
    return ((Boolean) item(name).value).booleanValue();
  }

  /** Returns the value of an int item. */
  public int getInt(String name) {
    return ((Integer) item(name).value).intValue();
  }

  /** Returns whether the item can be edited now (see {@link ConstraintManager}). */
  public boolean isEnabled(String name) {
    return item(name).enabled;
  }

  /** Keeps the target item enabled exactly while the source item's value equals the value. */
  void addEnabledConstraint(String source, Object value, String target) {
    Object[] c = new Object[]{item(source), value, item(target)};
    constraints.add(c);
    applyConstraint(c);
  }

  private static void applyConstraint(Object[] c) {
    ((Item) c[2]).enabled = c[1].equals(((Item) c[0]).value);
  }

  private Item item(String name) {
    Item item = (Item) items.get(name);
    if (item == null) {
      throw new IllegalArgumentException(this.name + " has no option " + name);
    }
    return item;
  }

  private static class Item {
    Object value;
    String[] values;
    int min;
    int max;
    boolean enabled = true;
  }
}
