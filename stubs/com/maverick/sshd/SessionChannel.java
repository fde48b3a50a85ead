/*
 * Stand-in for an SSH server library's session-channel API (the base class PMPSession extends),
 * built here on Apache MINA SSHD: MinaChannel turns each request and event of an SSH "session"
 * channel into the matching callback below, and a false answer into a failure reply.
 */
package com.maverick.sshd;

import org.apache.sshd.client.future.OpenFuture;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.channel.ChannelOutputStream;
import org.apache.sshd.common.channel.RequestHandler;
import org.apache.sshd.common.io.IoWriteFuture;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.server.channel.ChannelSession;

import java.io.IOException;
import java.util.Arrays;

/**
 * Each request on a MINA session channel becomes a call to one of the abstract callbacks. For
 * exec, shell, subsystem, pty-req and env, the callback's boolean becomes a success or failure
 * answer, while window-change and signal always answer success. Stdin and stderr bytes go to the
 * callbacks as copies after the local window is released. Stdin that arrives while the channel is
 * closing is dropped. An IOException while closing forces an immediate close. startSubsystem
 * refuses every subsystem unless a subclass overrides it.
 */
public abstract class SessionChannel
{
    protected Connection connection;

    private MinaChannel channel;

    /**
     * Sends exit status 0 and EOF, then closes the channel; inside a request this happens right
     * after the reply to that request.
     */
    public void close()
    {
        channel.closeChannel();
    }

    protected void sendChannelData(byte[] data) throws IOException
    {
        channel.writeStdout(data);
    }

    protected boolean startSubsystem(String subsystem) throws IOException
    {
        return false;
    }

    protected abstract boolean executeCommand(String cmd);

    protected abstract boolean startShell();

    protected abstract boolean allocatePseudoTerminal(String term, int cols, int rows, int width, int height, byte[] modes);

    protected abstract boolean setEnvironmentVariable(String name, String value);

    protected abstract void processStdinData(byte[] data);

    protected abstract void processStderrData(byte[] data);

    protected abstract void onLocalEOF();

    protected abstract void changeWindowDimensions(int cols, int rows, int width, int height);

    protected abstract void processSignal(String signal);

    protected abstract void onSessionOpen();

    protected abstract void onChannelClosed();

    /**
     * The MINA session channel that drives one SessionChannel.
     */
    static final class MinaChannel extends ChannelSession
    {
        private final SessionChannel handler;
        private boolean inRequest;
        private boolean closeRequested;

        MinaChannel(SessionChannel handler, Connection connection)
        {
            this.handler = handler;
            handler.channel = this;
            handler.connection = connection;
        }

        @Override
        protected OpenFuture doInit(Buffer buffer)
        {
            OpenFuture opened = super.doInit(buffer);
            handler.onSessionOpen();
            return opened;
        }

        @Override
        protected RequestHandler.Result handleInternalRequest(String type, boolean wantReply, Buffer buffer) throws IOException
        {
            inRequest = true;
            return super.handleInternalRequest(type, wantReply, buffer);
        }

        @Override
        protected IoWriteFuture sendResponse(Buffer buffer, String req, RequestHandler.Result result, boolean wantReply)
            throws IOException
        {
            IoWriteFuture written = super.sendResponse(buffer, req, result, wantReply);
            inRequest = false;
            if (closeRequested)
                closeChannel();
            return written;
        }

        private static RequestHandler.Result reply(boolean ok)
        {
            return ok ? RequestHandler.Result.ReplySuccess : RequestHandler.Result.ReplyFailure;
        }

        @Override
        protected RequestHandler.Result handleExec(String request, Buffer buffer, boolean wantReply)
        {
            return reply(handler.executeCommand(buffer.getString()));
        }

        @Override
        protected RequestHandler.Result handleShell(String request, Buffer buffer, boolean wantReply)
        {
            return reply(handler.startShell());
        }

        @Override
        protected RequestHandler.Result handleSubsystem(String request, Buffer buffer, boolean wantReply) throws IOException
        {
            return reply(handler.startSubsystem(buffer.getString()));
        }

        @Override
        protected RequestHandler.Result handlePtyReq(Buffer buffer, boolean wantReply)
        {
            return reply(handler.allocatePseudoTerminal(buffer.getString(), buffer.getInt(), buffer.getInt(),
                                                        buffer.getInt(), buffer.getInt(), buffer.getBytes()));
        }

        @Override
        protected RequestHandler.Result handleEnv(Buffer buffer, boolean wantReply)
        {
            return reply(handler.setEnvironmentVariable(buffer.getString(), buffer.getString()));
        }

        @Override
        protected RequestHandler.Result handleWindowChange(Buffer buffer, boolean wantReply)
        {
            handler.changeWindowDimensions(buffer.getInt(), buffer.getInt(), buffer.getInt(), buffer.getInt());
            return RequestHandler.Result.ReplySuccess;
        }

        @Override
        protected RequestHandler.Result handleSignal(Buffer buffer, boolean wantReply)
        {
            handler.processSignal(buffer.getString());
            return RequestHandler.Result.ReplySuccess;
        }

        @Override
        protected void doWriteData(byte[] data, int off, long len) throws IOException
        {
            if (isClosing())
                return;
            getLocalWindow().release(len);
            handler.processStdinData(Arrays.copyOfRange(data, off, off + (int) len));
        }

        @Override
        protected void doWriteExtendedData(byte[] data, int off, long len) throws IOException
        {
            getLocalWindow().release(len);
            handler.processStderrData(Arrays.copyOfRange(data, off, off + (int) len));
        }

        @Override
        public void handleEof() throws IOException
        {
            super.handleEof();
            handler.onLocalEOF();
        }

        @Override
        public void signalChannelClosed(Throwable reason)
        {
            super.signalChannelClosed(reason);
            handler.onChannelClosed();
        }

        void writeStdout(byte[] data) throws IOException
        {
            if (out == null)
                out = new ChannelOutputStream(this, getRemoteWindow(), log, SshConstants.SSH_MSG_CHANNEL_DATA, false);
            out.write(data);
            out.flush();
        }

        void closeChannel()
        {
            if (inRequest)
            {
                closeRequested = true;
                return;
            }
            closeRequested = false;
            try
            {
                sendExitStatus(0);
                sendEof();
                close(false);
            }
            catch (IOException e)
            {
                close(true);
            }
        }
    }
}
