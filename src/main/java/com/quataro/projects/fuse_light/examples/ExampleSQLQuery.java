package com.quataro.projects.fuse_light.examples;

import com.quataro.Log;
import com.quataro.storage.sql.SQLObjectQueryBean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Vector;

/**
 * ExampleSQLQuery is an SQLObjectQueryBean object.  This
 * class is one of many database queries needed for an
 * application.  This query could be written as an inner
 * class in one of the connection handlers, but it is
 * useful to encapsulate separate queries.
 */
public class ExampleSQLQuery implements SQLObjectQueryBean {

  /** The SQL query that must be executed */
  String query;

  /**
   * Construct an object bean using the passed-in query.
   */
  ExampleSQLQuery (String query) {
    this.query = query;
  }

  /**
   * Execute the query on a read-only connection, so that it
   * changes no data, and close all resources created
   * while executing the query.
   */
  public Vector execute (Connection conn) {
    Statement stmt = null;
    ResultSet rs = null;
    try {
      conn.setReadOnly(true); // the query comes from a client
      stmt = conn.createStatement();
      rs = stmt.executeQuery(query); // this is the db hit
      Vector retVal = new Vector();
      Vector dataRow;
      ResultSetMetaData rsmd = rs.getMetaData();
      int colCount = rsmd.getColumnCount();
      while (rs.next()) {
        dataRow = new Vector(colCount);
        for (int i = 1; i <= colCount; i++) { // SQL columns start at 1
          dataRow.addElement(rs.getObject(i));
        } // for i=...
        retVal.addElement(dataRow);
      } // while there is data...

      return retVal;
    } catch (Exception e) {
      Log.error(e);
      return null;
    } finally {
      // clean up resources
      if (stmt != null) { try { stmt.close(); } catch (Exception e) {} }
      if (rs != null) { try { rs.close(); } catch (Exception e) {} }
      try { conn.setReadOnly(false); } catch (Exception e) { Log.error(e); }
    }
  } // execute()

} // class ExampleSQLQuery
