package y.io.graphml.graph2d;

import java.util.List;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.XPathUtils;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.NodeRealizer;
import y.view.tabular.TableGroupNodeRealizer;
import y.view.tabular.TableGroupNodeRealizer.Column;
import y.view.tabular.TableGroupNodeRealizer.Row;
import y.view.tabular.TableGroupNodeRealizer.Table;
import y.view.tabular.TableStyle;

/**
 * Writes a {@link TableGroupNodeRealizer} as a TableNode element: whether the table resizes with the node, a
 * Table element with the table insets and the nested Row and Column elements (size, minimum size, insets), the
 * TableStyle (written by the context's serializers), then the common graphics.
 */
public class TableGroupNodeRealizerSerializer extends AbstractNodeRealizerSerializer {
  /** Returns "TableNode". */
  public String getName() {
    return "TableNode";
  }

  /** Returns TableGroupNodeRealizer. */
  public Class getRealizerClass() {
    return TableGroupNodeRealizer.class;
  }

  /** Returns a new TableGroupNodeRealizer. */
  public NodeRealizer createRealizerInstance(org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) {
    return new TableGroupNodeRealizer();
  }

  /** Writes whether the table resizes with the node. */
  public void writeAttributes(NodeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) {
    writer.writeAttribute("autoResizeTable", String.valueOf(((TableGroupNodeRealizer) realizer).isAutoResizeTable()));
  }

  /** Writes the table, the style and the common graphics. */
  public void write(NodeRealizer realizer, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException {
    TableGroupNodeRealizer r = (TableGroupNodeRealizer) realizer;
    writer.writeStartElement(getNamespacePrefix(), "Table", getNamespaceURI());
    GraphicsSerializationToolkit.writeInsets(writer, "Insets", r.getTable().getInsets());
    writeBands(writer, r.getTable().getRows());
    writeBands(writer, r.getTable().getColumns());
    writer.writeEndElement();
    if (r.getTableStyle() != null) {
      writer.writeStartElement(getNamespacePrefix(), "Style", getNamespaceURI());
      ctx.serialize(r.getTableStyle());
      writer.writeEndElement();
    }
    super.write(realizer, writer, ctx);
  }

  private void writeBands(XmlWriter writer, List bands) {
    for (int i = 0; i < bands.size(); i++) {
      Object b = bands.get(i);
      boolean row = b instanceof Row;
      writer.writeStartElement(getNamespacePrefix(), row ? "Row" : "Column", getNamespaceURI());
      writer.writeAttribute("size", row ? ((Row) b).getHeight() : ((Column) b).getWidth());
      writer.writeAttribute("minimumSize", row ? ((Row) b).getMinimumHeight() : ((Column) b).getMinimumWidth());
      GraphicsSerializationToolkit.writeInsets(writer, "Insets", row ? ((Row) b).getInsets() : ((Column) b).getInsets());
      writeBands(writer, row ? ((Row) b).getRows() : ((Column) b).getColumns());
      writer.writeEndElement();
    }
  }

  /** Reads the resize flag, then the child elements. */
  public void parse(NodeRealizer realizer, org.w3c.dom.Node xmlNode, GraphMLParseContext ctx) throws GraphMLParseException {
    ((TableGroupNodeRealizer) realizer).setAutoResizeTable(GraphicsSerializationToolkit.bool((Element) xmlNode, "autoResizeTable", true));
    super.parse(realizer, xmlNode, ctx);
  }

  /** Reads Table and Style, and the common elements. */
  protected void parseElement(NodeRealizer realizer, Element e, GraphMLParseContext ctx) throws GraphMLParseException {
    TableGroupNodeRealizer r = (TableGroupNodeRealizer) realizer;
    if ("Table".equals(e.getLocalName())) {
      readBands(e, r.getTable(), null, null);
      List children = GraphicsSerializationToolkit.elements(e);
      for (int i = 0; i < children.size(); i++) {
        Element c = (Element) children.get(i);
        if ("Insets".equals(c.getLocalName())) {
          r.getTable().setInsets(GraphicsSerializationToolkit.insets(c));
        }
      }
    } else if ("Style".equals(e.getLocalName())) {
      org.w3c.dom.Node child = XPathUtils.selectFirstSignificantChild(e);
      if (child != null) {
        r.setTableStyle((TableStyle) ctx.deserialize(ctx, child, TableStyle.class));
      }
    } else {
      super.parseElement(realizer, e, ctx);
    }
  }

  // reads the Row and Column children of e into the parent row or column (the table if both are null); the
  // table's first row and column, which it always has, are reused for the first top-level ones
  private void readBands(Element e, Table table, Row parentRow, Column parentColumn) throws GraphMLParseException {
    List children = GraphicsSerializationToolkit.elements(e);
    int rows = 0;
    int columns = 0;
    for (int i = 0; i < children.size(); i++) {
      Element c = (Element) children.get(i);
      double size = GraphicsSerializationToolkit.number(c, "size", 100);
      double min = GraphicsSerializationToolkit.number(c, "minimumSize", 10);
      Element insets = null;
      List inner = GraphicsSerializationToolkit.elements(c);
      for (int j = 0; j < inner.size(); j++) {
        if ("Insets".equals(((Element) inner.get(j)).getLocalName())) {
          insets = (Element) inner.get(j);
        }
      }
      if ("Row".equals(c.getLocalName())) {
        Row row = parentRow != null ? parentRow.addRow(rows) : rows == 0 ? table.getRow(0) : table.addRow(rows);
        rows++;
        row.setHeight(size);
        row.setMinimumHeight(min);
        if (insets != null) {
          row.setInsets(GraphicsSerializationToolkit.insets(insets));
        }
        readBands(c, table, row, null);
      } else if ("Column".equals(c.getLocalName())) {
        Column column = parentColumn != null ? parentColumn.addColumn(columns)
            : columns == 0 ? table.getColumn(0) : table.addColumn(columns);
        columns++;
        column.setWidth(size);
        column.setMinimumWidth(min);
        if (insets != null) {
          column.setInsets(GraphicsSerializationToolkit.insets(insets));
        }
        readBands(c, table, null, column);
      }
    }
  }
}
