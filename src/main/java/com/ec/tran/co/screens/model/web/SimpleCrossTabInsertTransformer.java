/*
 * Expands a screen document into one new "create" object per contract template attribute, so a
 * cross-tab screen can insert several rows at once. transform reads OBJECT_ID, DAYTIME, DIMENSION
 * and ACCESS_COLUMN from args and calls getAttributeSyntax to query the template attributes for
 * that object and dimension. It then removes the first existing /data/object and appends under
 * /data one object per attribute row, with a property for each property that /data/class declares.
 * getAttributeSyntax returns each row as a map keyed ATTRIBUTE_NAME, SORT_ORDER and ACCESS_COLUMN,
 * in query order. The input document is edited in place and returned.
 */
package com.ec.tran.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class SimpleCrossTabInsertTransformer
    implements IDocumentTransformer {
  private final static Logger log = Logger.getLogger(SimpleCrossTabInsertTransformer.class);

  private final static String OBJECT_ID = "OBJECT_ID";
  private final static String DAYTIME = "DAYTIME";
  private final static String DIMENSION = "DIMENSION";
  private final static String ACCESS_COLUMN = "ACCESS_COLUMN";

  /**
   * Compiled once and shared by every call; each one is evaluated against the document passed to
   * transform.
   */
  private final static XPath dataObjectXPath = DocumentHelper.createXPath("/data/object");
  private final static XPath classXPath = DocumentHelper.createXPath("/data/class");
  private final static XPath dataXPath = DocumentHelper.createXPath("/data");

  public SimpleCrossTabInsertTransformer() {
  }

  /**
   * When OBJECT_ID is null or empty no query runs and the document comes back untouched; otherwise
   * the same Document instance is edited and returned, so the caller's reference sees the new
   * objects.
   */
  public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
    String objectId = (String) args.get(OBJECT_ID);
    String daytime = (String) args.get(DAYTIME);
    String dimension = (String) args.get(DIMENSION);
    String accessColumn = (String) args.get(ACCESS_COLUMN);
    HashMap<String, String> attribute = new HashMap<String, String> ();
    List<HashMap> syntax = new ArrayList<HashMap>();
    String attributeName = null;
    Integer sortOrder = null;
    String accessCol = null;

    // The class name is read before the OBJECT_ID check, so a /data/class element is required even
    // when the document is returned as received.
    String className = ( (Element) classXPath.selectSingleNode(data)).attributeValue("name");
    Iterator<Element> dataIt = dataXPath.selectNodes(data).iterator();
    Iterator<Element> classIt = classXPath.selectNodes(data).iterator();
    Iterator<Element> objectDataIt = dataObjectXPath.selectNodes(data).iterator();
    Iterator<Element> propertyIt = null;
    Document newData = null;

    if (objectId == null || objectId.equals("")) {
      log.warn("Missing value for " + objectId + ". Returning document data" +
               " as received");

      newData = data;
    }
    else {
      // Takes the first /data/class and /data matches; both must exist because next() is called
      // without hasNext().
      Element classElement = classIt.next();
      Element dataElement = dataIt.next();

      try {
        // Any failure from the query, including a rejected access column, is rethrown as
        // TransformerException so no partly built document is returned.
        syntax = this.getAttributeSyntax(objectId, dimension, accessColumn);
      }
      catch (Exception e) {
        log.error("Error retreiving attribute syntax from contract template",
                  e);
        throw new TransformerException("Error retreiving attribute syntax from contract template",
                                       e);
      }

      // Only the first /data/object is detached; any further object elements stay next to the
      // generated ones.
      if (objectDataIt.hasNext()) {
        Element objectElement = objectDataIt.next();

        objectElement.detach();
      }

      // One object per returned row, e.g. three template attributes give three new object
      // elements, appended in the query's sort order.
      for (int i = 0; i < syntax.size(); i++) {
        attribute = syntax.get(i);
        attributeName = attribute.get("ATTRIBUTE_NAME");
        // SORT_ORDER arrives as text from the result set; a null or non-numeric value makes
        // parseInt throw NumberFormatException.
        sortOrder = Integer.parseInt(attribute.get("SORT_ORDER"));
        accessCol = attribute.get(ACCESS_COLUMN);

        Element newObjectElement = dataElement.addElement("object");

        newObjectElement.addAttribute("name", className);
        newObjectElement.addAttribute("status", "create");

        propertyIt = classElement.selectNodes("property").iterator();
        // An empty id marks each generated object as a new row.
        newObjectElement.addElement("id").setText("");

        while (propertyIt.hasNext()) {
          Element propertyElement = propertyIt.next();
          String name = propertyElement.attributeValue("name");

          Element newPropertyElement = newObjectElement.addElement("property");

          newPropertyElement.addAttribute("name", name);

          // OBJECT_ID, DAYTIME, ATTRIBUTE_ID and ATTRIBUTE_SORT_ORDER get fixed values; any other
          // property gets an empty datavalue only when the row's access is EDIT, so PROTECTED rows
          // carry no datavalue attribute for it.
          if (name.equals(OBJECT_ID)) {
            newPropertyElement.addAttribute("datavalue", objectId);
          }
          else if (name.equals(DAYTIME)) {
            newPropertyElement.addAttribute("datavalue", daytime);
          }
          else if (name.equals("ATTRIBUTE_ID")) {
            newPropertyElement.addAttribute("datavalue",
                                            attributeName);
          }
          else if (name.equals("ATTRIBUTE_SORT_ORDER")) {
            newPropertyElement.addAttribute("datavalue",
                sortOrder.toString());
          }
          else if (accessCol.equals("EDIT")) {
            newPropertyElement.addAttribute("datavalue", "");
          }
        }
      }

      newData = data;
    }

    return newData;
  }

  // note that this method only retrieves type EDIT and type PROTECTED attributes
  private List getAttributeSyntax(String objectId, String dimension,
                                  String accessColumn) throws SQLException, NamingException {
    // Each row is inserted at a running index equal to the list's size, so the list keeps the SQL
    // order: sort_order ascending, then attribute name.
    List<HashMap> attribute = new ArrayList<HashMap>();
    HashMap<String, String> syntax = new HashMap<String, String>();

    Integer index = Integer.valueOf(0);

    // objectId is bound twice, once for assignSortOrder and once for template_code; accessColumn
    // names the template column holding EDIT or PROTECTED and is aliased access_column so rows are
    // read under one fixed label.
    String sql =
        new StringBuilder()
        .append("select c.attribute_name, ue_contract_attribute.assignSortOrder(?,c.attribute_name) sort_order, c.")
        .append(accessColumn)
        .append(" access_column")
        .append(" from cntr_template_attribute c, cntr_attr_dim_type t")
        .append(" where t.CODE = c.DIMENSION_TYPE")
        .append(" and c.template_code = ec_contract.template_code(?)")
        .append(" and c.dimension_type = ?")
        .append(" and (c.")
        .append(accessColumn)
        .append(" = 'EDIT' or c.")
        .append(accessColumn)
        .append(" = 'PROTECTED')")
        .append(" order by sort_order asc,")
        .append(" c.attribute_name asc").toString();

    PreparedStatement pstmt = null;
    Connection conn = null;
    ResultSet rs = null;

    try {
      if (log.isDebugEnabled()) {
        log.debug("attribute sql: " + sql +
                  ", object id: " + objectId +
                  ", dimension: " + dimension +
                  ", accessColumn: " + accessColumn);
      }

      // the column name is put into the SQL text, so only plain identifiers are accepted
      if (accessColumn == null || !accessColumn.matches("\\w+")) {
        // The check runs inside the try, so a rejected name is logged with the SQL and rethrown
        // like a database error.
        throw new SQLException("Invalid access column: " + accessColumn);
      }

      // The connection comes from the factory and is released in finally with the statement and
      // result set, on success or failure.
      conn = ConnectionFactory.getConnection();
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, objectId);
      pstmt.setString(2, objectId);
      pstmt.setString(3, dimension);
      rs = pstmt.executeQuery();

      while (rs.next()) {
        syntax = new HashMap<String, String>();
        syntax.put("ATTRIBUTE_NAME", rs.getString("ATTRIBUTE_NAME"));
        syntax.put("SORT_ORDER", rs.getString("SORT_ORDER"));
        // Reading by the ACCESS_COLUMN constant works because the select aliases whichever column
        // was chosen as access_column.
        syntax.put(ACCESS_COLUMN, rs.getString(ACCESS_COLUMN));

        attribute.add(index.intValue(), syntax);

        index = index.intValue() + 1;
      }
    }
    catch (SQLException e) {
      // Logged with the full SQL text, then rethrown; transform wraps it in TransformerException.
      log.error("sql failed: " + sql, e);
      throw e;
    }
    catch (NamingException e) {
      // A NamingException from obtaining the connection passes through unchanged.
      throw e;
    }
    finally {
      ConnectionFactory.cleanUp(conn, pstmt, rs);
    }

    return attribute;
  }
}
