/*
 * Chooses the connection manager for a Client: the value "dummy" in the CONNECTION_MANAGER
 * property selects DummyConnectionManager, and anything else, including no value, selects
 * ConnectionManager.
 */
package com.lanmeno.crs.javaagent.client;

import java.util.Map;

public class ConnectionManagerFactory {
    public static InterfaceConnectionManager create(Map<Client.ClientProp, Object> props, Client client, InterfaceConnectionManager.ConnectionListener connectionListener) {
        String connectionManager = (String) props.get(Client.ClientProp.CONNECTION_MANAGER);
        if (connectionManager != null && connectionManager.equals("dummy")) {
            return new DummyConnectionManager(props, connectionListener);
        }
        // The real manager also receives the client and the client's reference factory.
        return new ConnectionManager(client.getReferenceFactory(), props, client, connectionListener);
    }
}
