package com.quataro.projects.fuse_light.examples;

import com.quataro.FUSEEnvironment;
import com.quataro.Log;
import com.quataro.net.FUSEConnectionManager;
import com.quataro.projects.fuse_light.net.FUSELightConnection;

import java.util.Vector;

/**
 * ExampleConnection is an implementation of a FUSE-Light
 * connection (FUSELightConnection) that is used for an
 * example database web application.  It is an example
 * that shows a trivial implementation for a web app
 * using FUSE-Light.  This class' only additional
 * services to those in the FUSELightConnection
 * superclass are the implementation of projectSpecificCommand.
 * This implementation handles the FUSECMD_QUERYSQL
 * command from the client.
 *
 * This project-specific example runs a query that
 * comes from the client and fetches data from the
 * database.
 */
public class ExampleConnection extends FUSELightConnection {
  protected static final String FUSECMD_QUERYSQL = "QUERYSQL";

  /**
   * Create a project-specific connection handler
   * which passes a query from a web user to the
   * database.  Assign a name which includes
   * the ID of this connection.
   *
   * @param fcm the connection manager that serves
   * as the factory for this connection
   */
  public ExampleConnection(FUSEConnectionManager fcm) {
    super(fcm);

    setName("ExampleConnection id = "+id);
  }

  /**
   * Handle a project-specific command.  See the superclass
   * for more details.
   *
   * @param command the command from the client.
   * @param inputLine a command from the client.  Any
   * additional data that came with the command is still
   * part of the inputLine string.
   * @return true if a legal command was processed.
   */
  protected boolean projectSpecificCommand (String command, String inputLine)
    throws Exception {

    String querySQL; // holder for passed-in query
    Vector dataOut;  // results of query

    if (command.equals(FUSECMD_QUERYSQL)) {
      // the first part of the inputLine is the FUSECMD_QUERYSQL
      // command.  Remove all non-query text.
      querySQL = inputLine.substring (inputLine.indexOf(" ")+1);

      Log.status("ExampleConnection: Making query: "+querySQL);

      dataOut = FUSEEnvironment.getDatabaseProxy().getDatabase().query(
          new ExampleSQLQuery(querySQL));

      Log.status("Got "+dataOut.size()+" hits.");

      StringBuffer results = new StringBuffer(dataOut.size()*200);
      for (int i = 0; i < dataOut.size(); i++) {
        Vector thisData = (Vector)dataOut.elementAt(i);
        for (int j = 0; j < thisData.size(); j++) {
          results.append(thisData.elementAt(j).toString());
          results.append("\t"); // field delimiter
        } // for j=...
        results.append("\r"); // row delimiter
      } // for i=...

      processFuseMessage ("SQLQUERY_RESULTS", results.toString());

      return true; // success of processing command
    } // if query...
    else return false;

  } // projectSpecificCommand()

} // class ExampleConnection
