package com.adventnet.passtrix.sshd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.server.PassTrixServer;
import com.maverick.sshd.SshCommandServer;

import java.io.OutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.EnumSet;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ChannelSubsystem;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.ClientSession.ClientSessionEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SSH command service as the start runs it: PMPSession behind the password check, on a free port. */
class PMPSessionTest {

    /**
     * Bounds every connect, authentication and wait, so a hung server fails the test instead of
     * blocking the build.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final String GET_ROOT = "GET_PASSWORD --resource=linux-web --account=root";

    @TempDir
    static Path dir;
    private static SshCommandServer server;
    private static SshClient client;

    @BeforeAll
    static void start() throws Exception {
        // The database name ssh keeps this class's in-memory data apart from other test classes.
        System.setProperty("db.url", "jdbc:h2:mem:ssh;DB_CLOSE_DELAY=-1");
        server = startServer("host_key");
        client = SshClient.setUpDefaultClient();
        // Accepting every server key means the test needs no known-hosts entry for the server's
        // host key.
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        client.start();
    }

    @AfterAll
    static void stop() throws Exception {
        client.stop();
        server.stop();
    }

    private static SshCommandServer startServer(String hostKey) throws Exception {
        // Port 0 lets the OS choose a free port, which login reads back through getPort.
        return SshCommandServer.start("127.0.0.1", 0, dir.resolve(hostKey), PassTrixServer::isValidSshLogin, PMPSession::new);
    }

    private static ClientSession login(SshCommandServer target, String user, String password) throws Exception {
        ClientSession session = client.connect(user, "127.0.0.1", target.getPort()).verify(TIMEOUT).getSession();
        session.addPasswordIdentity(password);
        // auth().verify throws when the password is rejected, so a failed login ends the test here
        // rather than at the command.
        session.auth().verify(TIMEOUT);
        return session;
    }

    private static String run(SshCommandServer target, String user, String password, String command) throws Exception {
        try (ClientSession session = login(target, user, password)) {
            // The session is closed after every command, so each call logs in afresh.
            return session.executeRemoteCommand(command);
        }
    }

    @Test
    void execReturnsTheReadableAccountsPassword() throws Exception {
        // The password comes back followed by CRLF.
        assertEquals("R00t-Pass!1\r\n", run(server, "admin", "admin", GET_ROOT));
    }

    @Test
    void mspLoginRunsTheCommandInTheNamedOrganization() throws Exception {
        MSPUtil.isMSPEnabled = true;
        // A server of its own: an MSP login leaves its organization set on the thread that served it.
        SshCommandServer msp = startServer("msp_host_key");
        try {
            // The login name names the organization. The expected output is a password of that
            // organization's resource, which shows the command ran there.
            assertEquals("Dba-Acme!5\r\n", run(msp, "acme/admin", "acme", "GET_PASSWORD --resource=acme-db --account=dba"));
        } finally {
            MSPUtil.isMSPEnabled = false;
            // The extra server is stopped even when the assertion fails, so its port and thread do
            // not outlive the test.
            msp.stop();
        }
    }

    @Test
    void restrictedHostAndDisabledUserGetOnlyTheRefusal() throws Exception {
        try {
            PersistenceHandler.update("UPDATE USERS SET API_HOST = 'other.example.test' WHERE USER_ID = 1");
            assertEquals("\r\n" + I18NUserUtil.getMsg("java.PMPAPIConstants.API_Host_Check_message") + "\r\n",
                    run(server, "admin", "admin", GET_ROOT));
            // The host now matches, so the second message can only come from the disabled check.
            PersistenceHandler.update("UPDATE USERS SET API_HOST = '127.0.0.1', DISABLED = TRUE WHERE USER_ID = 1");
            assertEquals("\r\n" + I18NUserUtil.getMsg("java.PMPAPIConstants.User_login_disabled") + "\r\n",
                    run(server, "admin", "admin", GET_ROOT));
        } finally {
            // The users table is shared with the other tests, so the admin row is restored even if
            // an assertion fails.
            PersistenceHandler.update("UPDATE USERS SET API_HOST = NULL, DISABLED = FALSE WHERE USER_ID = 1");
        }
    }

    @Test
    void sftpIsRefusedAndAKeystrokeEndsTheSession() throws Exception {
        try (ClientSession session = login(server, "admin", "admin")) {
            // The client closes a subsystem channel whose request failed; an accepted one would stay open.
            ChannelSubsystem sftp = session.createSubsystemChannel("sftp");
            sftp.open().verify(TIMEOUT);
            // waitFor returns the events that were reached. CLOSED within the timeout is what
            // shows the sftp request was refused.
            assertTrue(sftp.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), TIMEOUT).contains(ClientChannelEvent.CLOSED));

            ChannelShell shell = session.createShellChannel();
            shell.open().verify(TIMEOUT);
            // getInvertedIn is the stream that feeds the remote shell's input.
            OutputStream keys = shell.getInvertedIn();
            keys.write('q');
            // Without flush the single byte could sit in the client buffer and never reach the
            // server.
            keys.flush();
            // The whole session must close, not only the shell channel.
            assertTrue(session.waitFor(EnumSet.of(ClientSessionEvent.CLOSED), TIMEOUT).contains(ClientSessionEvent.CLOSED));
        }
    }
}
