/*
 * An SSH session channel that runs exactly one command per session. On an exec request it resolves
 * the caller's user id, splitting an "org/user" login when MSP mode is on. It then checks the API
 * host restriction and the user's disabled flag, runs the command through PMPAPIUtils, writes the
 * result or a localized refusal back as channel data, and closes the channel. Any stdin data
 * closes the channel and disconnects. Shell, PTY and environment requests are accepted but do
 * nothing, sftp is refused, and resize, signal and stderr events are ignored.
 */
package com.adventnet.passtrix.sshd;

import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.MSPWebClientUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.utils.PMPAPIUtils;
import com.adventnet.passtrix.utils.UserUtils;
import com.maverick.sshd.Connection;
import com.maverick.sshd.ConnectionManager;
import com.maverick.sshd.SessionChannel;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PMPSession extends SessionChannel
{

    /**
     * Shared by all sessions; only written to when command execution throws.
     */
    private static Logger log = Logger.getLogger(PMPSession.class.getName());

    /**
     * <p>
     * Allow the user to terminate the session using Ctrl+C.
     */
    protected void processStdinData(byte[] data)
    {
        // End any interactive session when any data is received.
        close();
        // Closing the channel alone is not enough here: the connection is dropped as well, so any
        // keystroke ends the client's whole SSH session, not just this channel.
        connection.disconnect();
    }

    /**
     * <p>
     * The client has sent us some STDERR data. This will only be set if the client has not requested the PSEUDO terminal
     * during the request phase.
     * </p>
     */
    protected void processStderrData(byte[] data)
    {
    }

    /**
     * <p>
     * Called when the session channel is closed.
     * </p>
     */
    protected void onChannelClosed()
    {
    }


//*********************************************************************************************************************
//*********************************************************************************************************************
//**************************** OVERRIDDEN SessionChannel METHODS ******************************************************
//*********************************************************************************************************************
//*********************************************************************************************************************


    protected boolean executeCommand(String cmd)
    {
        // Starts as the authenticated login name and is reassigned below to the bare user part
        // when an organization prefix is present.
        String userName = connection.getUsername();
        Long userId = null;
        String message = "";
        try
        {
            // The live connection is looked up by UUID only to read the peer address, which feeds
            // both the host check and the command call.
            Connection con = ConnectionManager.getInstance().getConnectionById(connection.getUUID());
            String remoteHost = con.getRemoteAddress();
            if (MSPUtil.isMSPEnabled)
            {
                // User name may be given as "<organization>/<user>"
                String[] orgInfo = userName.split("/");
                // Without a prefix the user is resolved in organization 1, and that organization's
                // login URL stands in as the organization name.
                long orgId = 1L;
                String orgName = OrganizationUtil.getInstance().getOrgLoginUrl(orgId);
                // "acme/alice" gives orgName "acme", its looked-up id, and userName "alice";
                // "a/b/c" splits into three parts and falls back to the default organization with
                // the full name unchanged.
                if (orgInfo != null && orgInfo.length == 2)
                {
                    orgName = orgInfo[0];
                    orgId = OrganizationUtil.getInstance().getOrganizationId(orgName);
                    userName = orgInfo[1];
                }

                // Runs before the user id lookup, with the already split organization and user
                // names.
                MSPWebClientUtil.setMSPClientSettings(orgName, userName);

                userId = MSPUtil.getUserId(userName, orgId);
            }
            else
            {
                // Without MSP the raw login name is used as is, slash included.
                userId = PersistenceHandler.getUserId(userName);
            }
            // The host check runs first, so a refused host gets only the message and the command
            // never runs.
            boolean userhostCheck = PMPAPIUtils.verifyApiUserHostname(userId, remoteHost);
            byte[] outputData = null;
            if (!userhostCheck)
            {
                // CRLF on both sides makes the message start and end on its own line in the client
                // terminal.
                message = "\r\n" + I18NUserUtil.getMsg("java.PMPAPIConstants.API_Host_Check_message") + "\r\n";
                outputData = message.getBytes();
                sendChannelData(outputData);
            }
            else if (UserUtils.isDisabledUser(userId))
            {
                message = "\r\n" + I18NUserUtil.getMsg("java.PMPAPIConstants.User_login_disabled") + "\r\n";
                outputData = message.getBytes();
                sendChannelData(outputData);
            }
            else
            {
                // Receives the user name (organization part removed), not userId, plus the peer
                // address as normalized by ClientUtil.
                message =
                    PMPAPIUtils.executeCommand(cmd, userName,
                                               ClientUtil.getRemoteHost(remoteHost));

                message = message + "\r\n";
                // getBytes() uses the platform default charset.
                outputData = message.getBytes();
                sendChannelData(outputData);
            }
        }
        catch (Exception e)
        {
            // On any failure the client gets no output; control falls through to the close below.
            log.log(Level.SEVERE, "Exception in executing the command", e);
            e.printStackTrace();
        }
        // The channel is always closed after one command. Returning true reports the exec request
        // as accepted even when the command was refused or failed.
        close();
        return true;
    }

    protected void changeWindowDimensions(int cols, int rows, int width, int height)
    {
        // We do not support any kind of terminal emulation, so do nothing
    }

    /**
     * <p>
     * Called when the response phase has completed
     * </p>
     */
    protected void onSessionOpen()
    {
        // This is called when the session is completely open - that is, when we
        // are ready to receive data from the client.
    }

    /**
     * The client has indicated that it will send no more data (probably that it has closed STDIN)
     */
    protected void onLocalEOF()
    {

    }

    /**
     * <p>
     * This function will be called if the client requests to start a shell. Return true if the shell can and should be
     * opened.
     * </p>
     */
    protected boolean startShell()
    {
        // A shell is accepted but produces no output, so the first typed byte reaches
        // processStdinData and ends the session.
        return true;
    }


    /**
     * <p>
     * This method is invoked when the client requests that a PTY is allocated. Usually, if a client sends this command,
     * it will be followed by the Session.startShell() command.
     * </p>
     */
    protected boolean allocatePseudoTerminal(String term, int cols, int rows, int width, int height, byte[] encoded)
    {
        // The terminal request is accepted so clients that ask for one are not rejected; its
        // settings are discarded.
        return true;
    }


    /**
     * <p>
     * This function will be called if the client sends some signal to the remote process. For most implementations of
     * this channel, this is of little interest.
     * </p>
     */
    protected void processSignal(String signal)
    {
    }

    /**
     * <p>
     * The client has indicated that it wishes to make the specified Key value pair an environment variable for the script
     * that will eventually be executed.
     * </p>
     */
    protected boolean setEnvironmentVariable(String name, String value)
    {
        // Variables are acknowledged and dropped; nothing reads them.
        return true;
    }

    @Override
    protected boolean startSubsystem(String subsystem) throws IOException
    {
        // The match ignores case, so "SFTP" is refused too. All other subsystem names are handled
        // by the superclass.
        if ("sftp".equalsIgnoreCase(subsystem))
            return false;

        return super.startSubsystem(subsystem);
    }

}
