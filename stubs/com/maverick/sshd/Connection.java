/*
 * Stand-in for an SSH server library's connection handle, built here on Apache MINA SSHD: one per
 * SSH connection (a MINA server session), registered in ConnectionManager while it is open.
 */
package com.maverick.sshd;

import org.apache.sshd.common.session.Session;

import java.net.InetSocketAddress;
import java.util.UUID;

public class Connection
{
    private final Session session;
    private final String uuid = UUID.randomUUID().toString();

    Connection(Session session)
    {
        this.session = session;
    }

    public String getUsername()
    {
        return session.getUsername();
    }

    public String getUUID()
    {
        return uuid;
    }

    public String getRemoteAddress()
    {
        return ((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostAddress();
    }

    public void disconnect()
    {
        session.close(false);
    }
}
