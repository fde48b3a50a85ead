/*
 * Builds a JSON description of a command-line session that runs an enumeration command on a remote
 * host. It combines stored sync settings with the protocol, port, prompts and a command sequence.
 * Settings come straight from the passed connection properties in the RAM-only edition, and from
 * persisted resource data otherwise. In sync modes "600" and "800" the command runs under sudo
 * with the account's own password. In other modes the command runs directly when the su login
 * equals the normal login, or after an su step with its password. A failure inside the try, or a
 * protocol naming neither telnet nor ssh, yields null.
 */
package com.adventnet.passtrix.cli;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.utils.CliInputValidator;
import com.manageengine.appgateway.shared.utils.CommonUtils;
import com.manageengine.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CliDiscoveryUtils
{
	private static Logger log = Logger.getLogger(CliDiscoveryUtils.class.getName());
	public static JSONObject collectDetailsForDiscovery(Long resourceId, String command, Properties connectionProps, String userName, String ipAddress,
			boolean isPasswdReset, Long instanceId) throws Exception 
	{
		JSONObject discoveryJSON = new JSONObject();
		Properties syncProps;

		String userPrompt;
		String rootUserPrompt;
		if(FeatureEditionMapper.isRAMOnly())
		{
			String hostName = connectionProps.getProperty("resourceName");
			syncProps = connectionProps;
			userPrompt = syncProps.getProperty("userPrompt");
			rootUserPrompt = syncProps.getProperty("rootUserPrompt");
		}
		else
		{
			syncProps        = PersistenceHandler.getRemoteSyncDetails(resourceId);
			String hostName = PersistenceHandler.getResourceName(resourceId);
			userPrompt = PersistenceHandler.getUserPrompt(resourceId.toString(), "user");
			rootUserPrompt = PersistenceHandler.getUserPrompt(resourceId.toString(), "root");
		}
		
		String username = syncProps.getProperty("suLOGINNAME");
		String password = syncProps.getProperty("suPASSWORD");
		String accUserName ="";
		String credName = null;
		String syncMode = syncProps.getProperty("USERSYNCMODE");
		String npassword = syncProps.getProperty("PASSWORD");
		String nLoginName = syncProps.getProperty("LOGINNAME");
		// The su login name is checked before it is concatenated into a shell command, and this
		// check runs outside the try, so whatever it throws reaches the caller instead of becoming
		// null.
		CliInputValidator.requireLinuxUserName("suLOGINNAME", username);
		String loginCommand = "su " + username;
		// Plain "su name" is kept only when the system property ssh.use.su_as_root parses as true
		// after trimming; the default "false" gives "su - name", which starts a login shell.
		if(!Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("ssh.use.su_as_root","false").trim())){
			loginCommand = "su - " + username;
		}
		String loginPassword = password;

		String enumCommand = command;
		Boolean removeEnter = Boolean.valueOf(syncProps.getProperty("REMOVEENTER"));
		// In these two modes the login step becomes the enumeration command itself prefixed with
		// sudo, and the password sent is the account's PASSWORD rather than the su password.
		if("600".equals(syncMode) || "800".equals(syncMode))
		{
			loginCommand = "sudo " + command;
			loginPassword = npassword;		
		}

		try{
			Thread.sleep(500);
			String hostAddr = syncProps.getProperty("IPADDRESS");
			discoveryJSON.put("hostAddr", hostAddr);
			boolean telnetOpen = false;
			boolean sshOpen = false;
			String protocol = syncProps.getProperty("PROTOCOL");
			// Both checks run in order, so a protocol containing both "telnet" and "ssh" leaves
			// isTelnet false here while telnetOpen stays true; the non-sudo branches below then
			// overwrite isTelnet with telnetOpen.
			if ( protocol !=null ) {  if ( protocol.indexOf("telnet") != -1 ) {telnetOpen=true;discoveryJSON.put("isTelnet", true);}  }
			if ( protocol !=null ) {if ( protocol.indexOf("ssh") != -1 ) {sshOpen=true;discoveryJSON.put("isTelnet", false);}  }
			if ( (!telnetOpen) && (! sshOpen) ) {log.log(Level.SEVERE,"Telnet and SSH not running or not configured."); return null;}
			boolean suMode=false;
			int portNumber = PersistenceHandler.getSSHTelnetPort(resourceId.toString());

			String prompts = syncProps.getProperty("PROMPTS");
			String accName = syncProps.getProperty("LOGINNAME");
			Long accId = PersistenceHandler.getAccountId(resourceId,accName);
			Long naccId = null;
			// N_ACCID is read only when present and is cast to Long; a value of another type
			// throws, which the catch turns into a null result.
			if ( syncProps.get("N_ACCID") != null )
			{
				log.log(Level.FINEST, ">>>> NEWFIX 1 >>>> ");
				naccId =(Long)syncProps.get("N_ACCID");
			}
			// Nine expected prompts, the last two being the user and root prompts looked up
			// earlier; the array is sent as a JSON array in the session description.
			String[] promptString = {"word:", ">", "word:","word:","word:",">" , ">",userPrompt, rootUserPrompt};
			discoveryJSON.put("cliSession", CliSessionUtil.buildOpenCliSessionJSON(hostAddr, credName, nLoginName, npassword, username,
					password, portNumber, prompts, telnetOpen, syncProps, "changepassword", resourceId, accId, naccId));
			discoveryJSON.put("promptString", CommonUtils.getJSONArrayForIterable(Arrays.asList(promptString)));
			discoveryJSON.put("syncMode", syncMode);
			if("600".equals(syncMode) || "800".equals(syncMode))
			{
				log.log(Level.FINEST, "command1 : " + loginCommand);
				discoveryJSON.put("command1", loginCommand);
				// suMode is never set to true in this method, so every branch reports false.
				discoveryJSON.put("suMode", suMode);
				discoveryJSON.put("command2", loginPassword);

				discoveryJSON.put("removeEnter", removeEnter);

				discoveryJSON.put("nLoginName", nLoginName);
			}
			else
			{
				discoveryJSON.put("username", username);

				discoveryJSON.put("nLoginName", nLoginName);
				// When the su account and the normal login are the same, no su step is emitted and
				// only command3 carries the enumeration command.
				if(username.equals(nLoginName))
				{
					log.log(Level.FINEST, "Going to reset the user account : {0}", username);
					log.log(Level.FINEST, "Normal Login Name : {0}", nLoginName);
					log.log(Level.FINEST, ">>>> Enumeration Command");
					discoveryJSON.put("command3",enumCommand);
					discoveryJSON.put("rootUserPrompt", rootUserPrompt);
					discoveryJSON.put("suMode",suMode);
					discoveryJSON.put("isTelnet",telnetOpen);
					discoveryJSON.put("removeEnter", removeEnter);
				}
				else
				{
					log.log(Level.FINEST, "Going to reset the user account : {0}", username);
					log.log(Level.FINEST, ">>>> Commands : su - _SUACCNAME_,_SUPASSWORD_,Enumeration Command");
					discoveryJSON.put("command1",loginCommand);
					discoveryJSON.put("command2",loginPassword);
					discoveryJSON.put("command3",enumCommand);						
					discoveryJSON.put("promptString", CommonUtils.getJSONArrayForIterable(Arrays.asList(promptString)));
					discoveryJSON.put("suMode",suMode);
					discoveryJSON.put("isTelnet",telnetOpen);
					discoveryJSON.put("removeEnter", removeEnter);
				}
			}
			// isMac is true only when the stored OS type equals "mac" ignoring case; a failure
			// here also discards the whole JSON.
			discoveryJSON.put("isMac", "mac"
					.equalsIgnoreCase(PersistenceHandler.getOSType(resourceId)));

		}
		catch(Exception ex)
		{
			// Exceptions inside the try are logged and turned into null, so callers must check for
			// null.
			log.log(Level.SEVERE,"Exception : ",ex);
			return null;
		}
		return discoveryJSON;		
	}
}
