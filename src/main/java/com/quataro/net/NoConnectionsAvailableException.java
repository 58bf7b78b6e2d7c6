/*
 * Thrown by getConnection when busy connections reach maxConnections.
 */
package com.quataro.net;

public class NoConnectionsAvailableException extends Exception {
  public NoConnectionsAvailableException() {

  }
}
