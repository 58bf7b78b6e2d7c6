/*
 * Runs an accept loop on one port and bound address. It hands each accepted socket to a connection
 * taken from the FUSEConnectionManager; when none is free it writes a refusal line and closes the
 * socket. Failing to open the server socket, or a failed accept, ends the process.
 */
package com.quataro.net;

import com.quataro.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

/**
 * A class containing functionality to listen for incoming socket connections from
 * clients. All connections made on the designated port will be handled by
 * this thread. The thread will then pass the connection on to the FuseConnection
 * manager.
 *
 *
 */

public class FUSEConnectionListener extends Thread {
  private int port;
  private ServerSocket listenSocket;
  private FUSEConnectionManager connectionManager;
  private InetAddress bindAddress;

  /**
   * Creates a new instance waiting for connections on the given port. Will wake
   * up on incoming connections and pass them to the connection manager.
   * @param connectionManager FuseConnectionManager: The connection manager to use.
   * @param port int: The port to listen on.
   * @param bindAddress InetAddress: Binds the FuseConnectionListener to listen only on
   * a given network address.
   */
  public FUSEConnectionListener(FUSEConnectionManager connectionManager, int port,
                                InetAddress bindAddress) {
    super("FUSEConnectionListener port=" + port);
    Log.status("Start connectionListener port=" + port);
    this.port = port;
    this.bindAddress = bindAddress;
    this.connectionManager = connectionManager;
    Log.status("ok..");

    // The thread starts inside the constructor, so constructing a listener is enough to begin
    // accepting.
    start();
  }

  /**
   * The threads main loop waiting for incoming connections.
   */
  public void run() {
    Log.status(toString() + " starting..");

    try {
      Log.status("IP=" + InetAddress.getLocalHost());
    }
    catch (Exception e) {
      Log.error(e);

    }

    try {
      // Up to 50 pending connections may queue while one is being handed over.
      listenSocket = new ServerSocket(port, 50, bindAddress);
      while (true) {
        Socket socket = null;
        Log.status("Accepting connections");
        socket = listenSocket.accept();
        try {
          Log.status("Launching new connection");
          // Returns null when the manager is closed, so the socket is not passed to any
          // connection and is closed.
          FUSEClientConnection conn = connectionManager.getConnection();
          if (conn != null) {
            conn.setPriority(3);
            // Attaches the socket, starts or wakes the connection thread and sends the secret key,
            // all on this listener's thread.
            conn.handleConnection(socket);
          }
          else {
            socket.close();
          }
        }
        catch (NoConnectionsAvailableException e) {

          // Connections are not even generated...
          Log.error(new Date().toString() +
                    ": No connections available: connection failed!");
          try {
            // The client gets a plain-text refusal line, not a FUSE frame.
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println("# ERROR CONNECTION REFUSED = NO CONNECTIONS AVAILABLE ##");
            out.flush();
            socket.close();

          }
          catch (java.io.IOException ioe) {
            Log.error(ioe);
          }
        }
        catch (Exception e) {
          Log.error(e);
          Log.status("Still running");
        }
      }
    }
    catch (IOException e1) {
      Log.error(e1);
      // Reached only on IOException from opening the server socket or from accept; the process
      // exits with status 0.
      System.exit(0);
    }

  }

  public String toString() {
    return "FUSEConnectionListener port=" + port;
  }

}
