/*
 * Builds plain FUSEClientConnection instances for the manager's pool; a subclass overrides
 * createNewConnection so the manager creates project-specific connections without knowing their
 * type.
 */
package com.quataro.net;

/**
 * A factory used in creating new FuseClientConnections. Should be overridden
 * in the project folder if a use specific FuseClientConnections is used.
 *
 */

public class FUSEConnectionFactory {

    /**
     * Creates a new FuseConnection and returns the connection.
     * @param fcm FuseConnectionManager: The connection manager to be put in with
     * the new FuseClientConnection.
     * @return FuseClientConnection: A new FuseClientConnection.
     */
    public FUSEClientConnection createNewConnection(FUSEConnectionManager fcm) {
        return new FUSEClientConnection(fcm);
    }

}
