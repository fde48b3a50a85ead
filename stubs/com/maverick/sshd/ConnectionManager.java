/*
 * Stand-in for an SSH server library's registry of live connections, built here on Apache MINA
 * SSHD: SshCommandServer adds a Connection when a session is created and removes it when it closes.
 */
package com.maverick.sshd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionManager
{
    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    public static ConnectionManager getInstance()
    {
        return INSTANCE;
    }

    public Connection getConnectionById(String uuid)
    {
        return connections.get(uuid);
    }

    void add(Connection connection)
    {
        connections.put(connection.getUUID(), connection);
    }

    void remove(Connection connection)
    {
        connections.remove(connection.getUUID());
    }
}
