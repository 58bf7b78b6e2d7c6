/*
 * Pools FUSEClientConnection threads up to maxConnections. getConnection reuses an idle instance
 * (waking it with notify) or asks the factory for a new one, and moves it into busyConnections.
 * Connections remove themselves through releaseConnection. This thread wakes every 20 s and
 * releases any busy connection whose last-message time is at least 60 s old. The broadcast and
 * lookup methods iterate busyConnections while holding its lock, so they see a consistent list of
 * active clients.
 */
package com.quataro.net;

import com.quataro.Log;
import com.quataro.storage.data_objects.FUSEUser;

import java.util.Vector;

/**
 * Class that manages FuseClientConnections. This means creating FuseClientConnections,
 * returning them to the pool of available/active connections etc. This class is the
 * only class that actually keeps a reference to the FuseClientConnections but it's
 * up to the FuseConnectionListeners to pass information to the correct
 * FuseClientConnections with the help of the FuseConnectionManager.
 *
 */

public class FUSEConnectionManager
    extends Thread {

  /**
   * getConnection takes from availableConnections, but nothing shown adds to it; released
   * connections are removed from busyConnections only.
   */
  protected Vector availableConnections, //Idle FuseClientConnection instances
  // that can be reused.
      busyConnections; //The currently active FuseClientConnection instances.

  //The total amount of connections to handle.
  protected int maxConnections,
      total; //The total number of connections handed out.

  //If the amount of time since the last FuseClientConnection message exceeds
  //the defined amount the connection is released.
  protected final int MAXIMUM_ALLOWED_DELAY_BETWEEN_MSGS = 60000;

  //Is the instance closed for new connections?
  protected boolean closed = false;

  //The FuseClientConnectionFactory used to create new instances.
  protected FUSEConnectionFactory factory;

  /**
   * Creates a new empty connection Manager
   * @param maxConnections int: The maximum number of connections this manager can
   * handle.
   * @param factory ConnectionFactory: The factory used to instatiate new Connections.
   */
  public FUSEConnectionManager(int maxConnections,
                               FUSEConnectionFactory factory) {
    total = 0;

    this.maxConnections = maxConnections;
    this.factory = factory;

    // Half the maximum is the initial capacity of each Vector, e.g. 100 gives 50; Vectors grow
    // past it as needed.
    availableConnections = new Vector(maxConnections / 2);
    busyConnections = new Vector(maxConnections / 2);

    Log.status("Starting connection manager");
    // The idle-check thread starts before the lower priority is set.
    this.start();
    setPriority(MIN_PRIORITY);
  }

  public void broadcastToAll(String command, String message) {
    synchronized (busyConnections) {
      for (int i = busyConnections.size() - 1; i >= 0; i--) {
        FUSEClientConnection conn = (FUSEClientConnection)
            busyConnections.elementAt(i);
        conn.processFuseMessage(command, message);
      }
    }
  }

  public void broadcastToUsers(Vector receivers, String command, String message) {
    synchronized (busyConnections) {
      for (int i = busyConnections.size() - 1; i >= 0; i--) {
        FUSEClientConnection conn = (FUSEClientConnection)
            busyConnections.elementAt(i);
        FUSEUser user = conn.getUser();
        // receivers holds user names and is matched with contains; connections without a logged-in
        // user are skipped.
        if (user != null && receivers.contains(user.getName())) {
          conn.processFuseMessage(command, message);
        }
      }
    }
  }

  /**
   * Closes the connection manager for business... no new connections will be
   * passed to other threads.
   */
  public void close() {
    closed = true;
  }

  public Vector getBusyConnections() {
    return busyConnections;
  }

  /**
   * Gives a connection to a a FuseConnectionListener. If the manager/listener
   * supports more connections than currently in use always return a connection.
   * Otherwise throw an exception.
   * @return FuseConnection: a suitable connection to pass on to a thread, or null
   * if the manager is closed.
   * @throws NoConnectionsAvailableException: if the maximum number of
   * connections are active.
   */
  FUSEClientConnection getConnection() throws NoConnectionsAvailableException {
    // Checked first, so a closed manager hands out nothing and throws nothing.
    if (closed) {
      return null;
    }

    //We have some inactive connections...
    if (availableConnections.size() > 0) {
      // The most recently pooled instance is reused first.
      FUSEClientConnection freeConn = (FUSEClientConnection)
          availableConnections.lastElement();

      availableConnections.removeElementAt(availableConnections.size() - 1);
      busyConnections.addElement(freeConn);

      // Must hold the instance's monitor to call notify; this wakes its thread from wait() in run.
      synchronized (freeConn) { // Wake up the thread
        freeConn.notify();
      }
      total++;
      return freeConn;
    }
    //No inactive connections available: create a new one if the limit allows.
    else if (busyConnections.size() < maxConnections) {
      FUSEClientConnection conn = factory.createNewConnection(this);
      busyConnections.addElement(conn);
      total++;
      return conn;
    }
    else { // No connections available
      // Reached when no idle instance exists and busyConnections already holds maxConnections,
      // e.g. 100 of 100.
      throw new NoConnectionsAvailableException();
    }

  }

  public int getMaxConnections() {
    return maxConnections;
  }

  public int getNumOfActiveConnections() {
    return busyConnections.size();
  }

  public int getTotalOfHandledConnections() {
    return total;
  }

  /**
   * Retrieves the FuseConnection representing the specified user.
   * @param user String: username or null if no user is specified
   * @return FuseConnection: If no connection is found null is returned.
   */
  public FUSEClientConnection getUserConnection(String user) {
    synchronized (busyConnections) {
      for (int i = busyConnections.size() - 1; i >= 0; i--) {
        FUSEClientConnection conn = (FUSEClientConnection)
            busyConnections.elementAt(i);
        FUSEUser u = conn.getUser();
        if (u != null) {
          // u.getName() is on the left, so passing null never matches and the method returns null.
          if (u.getName().equals(user)) {
            return conn;
          }
        }
      }
      return null;
    }
  }

  public void open() {
    closed = false;
  }

  public void releaseConnection(FUSEClientConnection killconn) {

    Log.status("Release connection " + killconn);
    // Called from FUSEClientConnection.releaseConnection after that instance has marked itself
    // dead.
    busyConnections.removeElement(killconn);

  }

  public void run() {
    while (true) {
      try {
        Thread.sleep(20000);
      }
      catch (InterruptedException ex) {
      }

      Vector copy;
      synchronized (busyConnections) {
        // Work runs on a copy because release() removes the connection from busyConnections during
        // iteration.
        copy = (Vector) busyConnections.clone();
      }
      for (int i = 0; i < copy.size(); i++) {
        FUSEClientConnection clientConnection = (FUSEClientConnection) copy.elementAt(i);
        // e.g. a connection whose last message was at 1000 ms is released by any check at 61000 ms
        // or later.
        if (System.currentTimeMillis() - clientConnection.getLastConnectionTime() >=
            MAXIMUM_ALLOWED_DELAY_BETWEEN_MSGS) {
          Log.status("## Throwing a connection away!");
          clientConnection.release();
        }
      }

      writeLoadLog();

    }

  }

  private void writeLoadLog() {
  }

}
