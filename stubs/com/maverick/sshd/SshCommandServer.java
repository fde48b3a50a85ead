/*
 * Stand-in for an SSH server library's server start-up, built here on Apache MINA SSHD: password
 * logins only, a generated host key kept in a file, and "session" channels only, each served by a
 * new SessionChannel from the given factory.
 */
package com.maverick.sshd;

import org.apache.sshd.common.AttributeRepository;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

/**
 * start sets up and starts a MINA server. Each new session gets a Connection, which is stored as a
 * session attribute and registered in ConnectionManager until the session closes. Each channel is
 * a MinaChannel that wraps a fresh handler from channelFactory together with that Connection. stop
 * closes the server immediately.
 */
public class SshCommandServer
{
    private static final AttributeRepository.AttributeKey<Connection> CONNECTION = new AttributeRepository.AttributeKey<>();

    private final SshServer server;

    private SshCommandServer(SshServer server)
    {
        this.server = server;
    }

    public static SshCommandServer start(String host, int port, Path hostKeyFile, BiPredicate<String, String> passwordCheck,
                                         Supplier<? extends SessionChannel> channelFactory) throws IOException
    {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(host);
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKeyFile));
        server.setUserAuthFactories(List.of(UserAuthPasswordFactory.INSTANCE));
        server.setPasswordAuthenticator((user, password, session) -> passwordCheck.test(user, password));
        server.setChannelFactories(List.of(new ChannelFactory()
        {
            public String getName()
            {
                return "session";
            }

            public Channel createChannel(Session session)
            {
                return new SessionChannel.MinaChannel(channelFactory.get(), session.getAttribute(CONNECTION));
            }
        }));
        server.addSessionListener(new SessionListener()
        {
            public void sessionCreated(Session session)
            {
                Connection connection = new Connection(session);
                session.setAttribute(CONNECTION, connection);
                ConnectionManager.getInstance().add(connection);
            }

            public void sessionClosed(Session session)
            {
                Connection connection = session.getAttribute(CONNECTION);
                if (connection != null)
                    ConnectionManager.getInstance().remove(connection);
            }
        });
        server.start();
        return new SshCommandServer(server);
    }

    public int getPort()
    {
        return server.getPort();
    }

    public void stop()
    {
        server.close(true);
    }
}
