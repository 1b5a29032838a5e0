package y.util;

import java.util.HashMap;
import java.util.Map;

import y.base.DataMap;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;

/**
 * Factory for node, edge and data maps.
 */
public class Maps {
  private Maps() {
  }

  /** Returns a node map backed by the array, read and written at {@link Node#index()}. */
  public static NodeMap createIndexNodeMap(int[] data) {
    return new IndexMap(data, null, null);
  }

  /** Returns an edge map backed by the array, read and written at {@link Edge#index()}. */
  public static EdgeMap createIndexEdgeMap(boolean[] data) {
    return new IndexMap(null, data, null);
  }

  /** Returns an edge map backed by the array, read and written at {@link Edge#index()}. */
  public static EdgeMap createIndexEdgeMap(Object[] data) {
    return new IndexMap(null, null, data);
  }

  /** Returns a hash-based node map; unset nodes read null, 0 or false. */
  public static NodeMap createHashedNodeMap() {
    return new HashedMap();
  }

  /** Returns a hash-based edge map; unset edges read null, 0 or false. */
  public static EdgeMap createHashedEdgeMap() {
    return new HashedMap();
  }

  /** Returns a hash-based map for any keys; unset keys read null, 0 or false. */
  public static DataMap createHashedDataMap() {
    return new HashedMap();
  }

  /** Map over one of an int, a boolean or an Object array, indexed by node or edge index. */
  private static class IndexMap implements NodeMap, EdgeMap {
    private final int[] ints;
    private final boolean[] bools;
    private final Object[] objects;

    IndexMap(int[] ints, boolean[] bools, Object[] objects) {
      this.ints = ints;
      this.bools = bools;
      this.objects = objects;
    }

    private static int index(Object key) {
      return key instanceof Node ? ((Node) key).index() : ((Edge) key).index();
    }

    public Object get(Object key) {
      int i = index(key);
      if (ints != null) {
        return new Integer(ints[i]);
      }
      return bools != null ? Boolean.valueOf(bools[i]) : objects[i];
    }

    public void set(Object key, Object value) {
      int i = index(key);
      if (ints != null) {
        ints[i] = ((Number) value).intValue();
      } else if (bools != null) {
        bools[i] = ((Boolean) value).booleanValue();
      } else {
        objects[i] = value;
      }
    }

    public int getInt(Object key) {
      return ints != null ? ints[index(key)] : ((Number) get(key)).intValue();
    }

    public void setInt(Object key, int value) {
      if (ints != null) {
        ints[index(key)] = value;
      } else {
        set(key, new Integer(value));
      }
    }

    public double getDouble(Object key) {
      return ((Number) get(key)).doubleValue();
    }

    public void setDouble(Object key, double value) {
      set(key, new Double(value));
    }

    public boolean getBool(Object key) {
      return bools != null ? bools[index(key)] : ((Boolean) get(key)).booleanValue();
    }

    public void setBool(Object key, boolean value) {
      if (bools != null) {
        bools[index(key)] = value;
      } else {
        set(key, Boolean.valueOf(value));
      }
    }
  }

  /** Map backed by a hash map; unset keys read null, 0 or false. */
  private static class HashedMap implements NodeMap, EdgeMap {
    private final Map data = new HashMap();

    public Object get(Object key) {
      return data.get(key);
    }

    public void set(Object key, Object value) {
      data.put(key, value);
    }

    public int getInt(Object key) {
      Object o = get(key);
      return o == null ? 0 : ((Number) o).intValue();
    }

    public void setInt(Object key, int value) {
      data.put(key, new Integer(value));
    }

    public double getDouble(Object key) {
      Object o = get(key);
      return o == null ? 0 : ((Number) o).doubleValue();
    }

    public void setDouble(Object key, double value) {
      data.put(key, new Double(value));
    }

    public boolean getBool(Object key) {
      Object o = get(key);
      return o != null && ((Boolean) o).booleanValue();
    }

    public void setBool(Object key, boolean value) {
      data.put(key, Boolean.valueOf(value));
    }
  }
}
