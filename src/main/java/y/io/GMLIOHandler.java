package y.io;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.Node;
import y.io.gml.EdgeGraphicsParser;
import y.io.gml.ItemParser;
import y.io.gml.NodeGraphicsParser;
import y.util.D;
import y.view.EdgeRealizer;
import y.view.Graph2D;
import y.view.NodeRealizer;

/**
 * Reads graphs in GML format into a {@link Graph2D}. The <code>graph</code> list gives the nodes (by
 * <code>id</code>) and the edges (<code>source</code>, <code>target</code>); their <code>graphics</code> lists
 * become the realizers. Lists and keys it does not know are skipped.
 */
public class GMLIOHandler {
  /** Creates a GML handler. */
  public GMLIOHandler() {
  }

  /** Adds the graph in the GML file at the URL to the given graph; image names are resolved against the URL. */
  public void read(Graph2D graph, URL url) throws IOException {
    InputStream in = url.openStream();
    try {
      read(graph, in, url);
    } finally {
      in.close();
    }
  }

  /** Adds the graph in the GML stream to the given graph; image names must be absolute URLs. */
  public void read(Graph2D graph, InputStream in) throws IOException {
    read(graph, in, null);
  }

  private void read(Graph2D graph, InputStream in, URL baseUrl) throws IOException {
    ItemParser root = new ItemParser();
    root.addChild("graph", new GraphParser(graph, baseUrl));
    root.begin();
    parse(new BufferedReader(new InputStreamReader(in, "UTF-8")), root);
    root.end();
  }

  /** Returns the colour of <code>#RRGGBB</code> or <code>#RRGGBBAA</code> text. */
  public static Color decodeColor(String text) {
    long v = Long.parseLong(text.substring(1), 16);
    if (text.length() > 7) {
      return new Color((int) (v >> 24) & 255, (int) (v >> 16) & 255, (int) (v >> 8) & 255, (int) v & 255);
    }
    return new Color((int) v);
  }

  /** Tokenizes GML and passes keys with their values and the nested lists to the root parser. */
  private static void parse(Reader in, ItemParser root) throws IOException {
    Lexer lx = new Lexer(in);
    int depth = 0;
    for (String key = lx.next(); key != null; key = lx.next()) {
      if (!lx.quoted && "]".equals(key)) {
        if (--depth < 0) {
          throw new IOException("Unmatched ] in line " + lx.line);
        }
        root.endScope();
        continue;
      }
      char c = key.charAt(0);
      if (lx.quoted || !(Character.isLetter(c) || c == '_')) {
        throw new IOException("Key expected in line " + lx.line + ": " + key);
      }
      String value = lx.next();
      if (value == null) {
        throw new IOException("Value expected for " + key + " in line " + lx.line);
      } else if (lx.quoted) {
        root.attribute(key, value);
      } else if ("[".equals(value)) {
        depth++;
        root.beginScope(key);
      } else {
        number(root, key, value, lx.line);
      }
    }
    if (depth > 0) {
      throw new IOException("Unclosed list at end of input");
    }
  }

  private static void number(ItemParser root, String key, String value, int line) throws IOException {
    try {
      root.attribute(key, Integer.parseInt(value));
    } catch (NumberFormatException e) {
      try {
        root.attribute(key, Double.parseDouble(value));
      } catch (NumberFormatException e2) {
        throw new IOException("Bad value for " + key + " in line " + line + ": " + value);
      }
    }
  }

  /** Splits GML into words, strings, "[" and "]", skipping white space and # comments. */
  private static final class Lexer {
    private final Reader in;
    private int c;
    int line = 1;
    boolean quoted;

    Lexer(Reader in) throws IOException {
      this.in = in;
      c = in.read();
    }

    /** Returns the next token (its text; {@link #quoted} tells a string), or null at the end. */
    String next() throws IOException {
      while (c == '#' || c != -1 && Character.isWhitespace((char) c)) {
        if (c == '\n') {
          line++;
        }
        c = c == '#' ? skipLine() : in.read();
      }
      if (c == -1) {
        return null;
      }
      StringBuffer sb = new StringBuffer();
      quoted = c == '"';
      if (quoted) {
        for (c = in.read(); c != '"'; c = in.read()) {
          if (c == -1) {
            throw new IOException("Unterminated string in line " + line);
          }
          line += c == '\n' ? 1 : 0;
          sb.append((char) c);
        }
        c = in.read();
      } else if (c == '[' || c == ']') {
        sb.append((char) c);
        c = in.read();
      } else {
        while (c != -1 && c != '[' && c != ']' && c != '"' && !Character.isWhitespace((char) c)) {
          sb.append((char) c);
          c = in.read();
        }
      }
      return sb.toString();
    }

    private int skipLine() throws IOException {
      int r = in.read();
      while (r != '\n' && r != -1) {
        r = in.read();
      }
      return r;
    }
  }

  /** The <code>graph</code> list: creates the nodes as they come and the edges at its close. */
  private static final class GraphParser extends ItemParser {
    private final Graph2D graph;
    private final Map nodesById = new HashMap();
    private final List edges = new ArrayList();
    private final ItemParser nodeParser;

    GraphParser(Graph2D graph, URL baseUrl) {
      this.graph = graph;
      nodeParser = new ElementParser(new NodeGraphicsParser(baseUrl));
      addChild("node", nodeParser);
      addChild("edge", new ElementParser(new EdgeGraphicsParser()));
    }

    public void begin() {
      super.begin();
      nodesById.clear();
      edges.clear();
    }

    public void childFinished(ItemParser child) {
      if (child == nodeParser) {
        Node v = graph.createNode();
        if (child.getItem() != null) {
          graph.setRealizer(v, (NodeRealizer) child.getItem());
        }
        nodesById.put(child.getString("id"), v);
      } else {
        edges.add(new Object[] {child.getString("source"), child.getString("target"), child.getItem()});
      }
    }

    public void end() {
      for (int i = 0; i < edges.size(); i++) {
        Object[] e = (Object[]) edges.get(i);
        Node s = (Node) nodesById.get(e[0]);
        Node t = (Node) nodesById.get(e[1]);
        if (s == null || t == null) {
          D.bug("GML edge skipped, unknown node: " + e[0] + " -> " + e[1]);
        } else if (e[2] == null) {
          graph.createEdge(s, t);
        } else {
          graph.setRealizer(graph.createEdge(s, t), (EdgeRealizer) e[2]);
        }
      }
    }
  }

  /** A <code>node</code> or <code>edge</code> list; its item is the realizer of its <code>graphics</code> list, or null. */
  private static final class ElementParser extends ItemParser {
    private Object realizer;

    ElementParser(ItemParser graphics) {
      addChild("graphics", graphics);
    }

    public void begin() {
      super.begin();
      realizer = null;
    }

    public void childFinished(ItemParser child) {
      realizer = child.getItem();
    }

    public Object getItem() {
      return realizer;
    }
  }
}
