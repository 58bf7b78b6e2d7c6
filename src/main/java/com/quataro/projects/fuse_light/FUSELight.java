/*
 * Starts a FUSE server from a properties environment. It creates a connection manager with
 * FUSELight connections, opens a listener on the configured host and port, then every 10 s logs
 * the active connection count and broadcasts the current time to all clients.
 */
package com.quataro.projects.fuse_light;

import com.quataro.FUSEEnvironment;
import com.quataro.Log;
import com.quataro.net.FUSEConnectionListener;
import com.quataro.net.FUSEConnectionManager;
import com.quataro.projects.fuse_light.net.FUSELightConnectionFactory;
import com.quataro.storage.FUSEDatabase;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A basic FUSE server.
 *
 */
public class FUSELight extends Thread {
  FUSEConnectionManager fcm;

  public FUSELight() throws Exception {
    FUSEDatabase db = FUSEEnvironment.getDatabaseProxy().getDatabase();
    Log.status("Database initialized:" + db);

    // maxConnections defaults to 100; the factory decides which connection subclass serves
    // clients.
    fcm = new FUSEConnectionManager(FUSEEnvironment.getIntProperty("listener.maxConnections", 100), new FUSELightConnectionFactory());

    InetAddress bindAddress = InetAddress.getByName(FUSEEnvironment.getProperty("listener.host"));
    // The listener starts its own thread in its constructor, so no reference is kept.
    new FUSEConnectionListener(fcm,
                               FUSEEnvironment.getIntProperty("listener.port", 50078),
                               bindAddress );
    this.start();
  }

  public static void main(String[] args) {
    Log.status("Starting Fuse light");
    try {
      // args[0] names the environment to load; without it the array access throws and the error is
      // logged.
      FUSEEnvironment.init(args[0]);
      new FUSELight();
    }
    catch (Exception e) {
      Log.error(e);
    }
  }

  /**
   * Main loop used for server internal tasks.
   */
  public void run() {
    DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    while(true) {
      try {
        // The outer loop restarts the status broadcast after any exception, so one failure does
        // not stop it.
        while(true) {
          Log.status("Number of active connections: " + fcm.getBusyConnections().size());
          String date = df.format(new Date());
          // Every busy client gets '#STATUS\r<dd.MM.yyyy HH:mm:ss>\r##'.
          fcm.broadcastToAll("STATUS", date);
          Thread.sleep(10000);
        }
      }
      catch (Exception e) {
        Log.error(e);
      }
    }
  }
}
