/*
 * Runs the text protocol of one client connection: handleClientMessage takes each incoming line,
 * and its first word selects the command. A client must first pass VERSIONCHECK and KEYENCRYPTED,
 * which set two flags; until both are set, every other message is ignored. After that the client
 * can register, update, fetch its user object or log in. Once a user is attached, it can also
 * broadcast messages or kill another user's connection. A successful LOGIN calls writeLog, which
 * appends to an access log file and fills an Access record, and subclasses add commands by
 * overriding projectSpecificCommand.
 */
package com.quataro.projects.fuse_light.net;

import com.quataro.FUSEEnvironment;
import com.quataro.IncorrectLoginException;
import com.quataro.Log;
import com.quataro.access_control.AccessControl;
import com.quataro.net.FUSEClientConnection;
import com.quataro.net.FUSEConnectionManager;
import com.quataro.storage.data_objects.Access;
import com.quataro.storage.data_objects.FUSEUser;
import com.quataro.storage.data_objects.UserExistsException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class FUSELightConnection extends FUSEClientConnection
{
	protected static final String FUSECMD_LOGIN = "LOGIN";
	protected static final String FUSECMD_REGISTER = "REGISTER";
	protected static final String FUSECMD_UPDATE = "UPDATE";
	protected static final String FUSECMD_INFORETRIEVE = "INFORETRIEVE";
	protected static final String FUSECMD_STATUSOK = "STATUSOK";
	protected static final String FUSECMD_VERSIONCHECK = "VERSIONCHECK";
	protected static final String FUSECMD_KEYENCRYPT = "KEYENCRYPTED";
	
	/**
	 * Set by VERSIONCHECK when the client's version is listed in listener.allowedVersions; nothing
	 * in this class sets it back to false.
	 */
	protected boolean checkedCorrectVersion = false;
	/**
	 * Set by KEYENCRYPTED when the client sends back the decoded key; together with
	 * checkedCorrectVersion it gates every later command.
	 */
	protected boolean checkedKeyEncryption = false;
	
	protected static final String FUSECMD_BROADCASTALL = "BROADCASTALL";
	protected static final String FUSECMD_BROADCASTTO = "BROADCASTTO";
	protected static final String FUSECMD_USERKILL = "USERKILL";

	protected static int n=0;
    /**
     * @param connectionManager ConnectionManager
     */
    public FUSELightConnection(FUSEConnectionManager connectionManager)
    {
        super(connectionManager);
        setName("FUSELightConnection "+this.id);
    }

    public void handleClientMessage(String whole) {
        // Exceptions that no branch catches end up in the outer catch and are only logged, with no
        // reply to the client. One example is NoSuchElementException from a message missing its
        // arguments.
        try {
            // get the first word, this must be the "command"
            String command = whole;
            // Without a space the whole message is the command and ind stays -1, which REGISTER
            // and UPDATE rely on below.
            int ind = whole.indexOf(" ");
            // Stamped for every message, including ones that are later rejected or ignored.
            lastMessage = System.currentTimeMillis();
            if (ind >= 0 )
                command = whole.substring(0, ind);
	    
			// Version Check
			if(command.equals(FUSECMD_VERSIONCHECK))
			{
				StringTokenizer st = new StringTokenizer(whole, " ");
				st.nextToken();
				String version = st.nextToken().trim();
				
				String allowed = FUSEEnvironment.getProperty("listener.allowedVersions");
				if(allowed == null) {
					Log.status("Please set listener.allowedVersions");
					generateError(-1000, "FUSE server misconfiguration error. Please contact administrator!");
					return;
				}
				
				// Entries are compared exactly and are not trimmed: with "1.0,1.1" version 1.1
				// passes, but with "1.0, 1.1" the second entry is " 1.1" and never matches.
				StringTokenizer allowedTokens = new StringTokenizer(allowed, ",");
				while(allowedTokens.hasMoreTokens())
				{
					if(version.equals(allowedTokens.nextToken()))
					{
						checkedCorrectVersion = true;
						break;
	    			}
				}
				if(!checkedCorrectVersion)
				{
					generateError(-400, "Version not correct. Allowed="+allowed);
					dieTime = System.currentTimeMillis() + 1200;
				}
				else
				{
					Log.status("Correct version!");
				}
				return;
			}

			// Key Encryption
			if(command.equals(FUSECMD_KEYENCRYPT))
	    	{
				StringTokenizer st = new StringTokenizer(whole, " ");
				st.nextToken();
				String orig = st.nextToken().trim();
				// The client must send the value got by decoding this connection's myKey with the
				// environment's secret key; an exact string match is required.
				String response = FUSEEnvironment.getSecretKey().decodeKey(myKey);
				if(response.equals(orig))
				{
					checkedKeyEncryption = true;
				}
				else
				{
					Log.status("## Key encryption failed!!"+client.getInetAddress().getHostName());
					generateError(-501, "Key encryption failed!");
					dieTime = System.currentTimeMillis() + 1200;
				}
				return;
			}
			
			// Until both checks have passed, every other command, LOGIN included, is dropped
			// without any reply.
			if(!checkedKeyEncryption || !checkedCorrectVersion)
			{				
				return;
			}
			
	    	// STATUS OK
	    	if(command.equals(FUSECMD_STATUSOK))
	    	{
	    		return;
	    	}
			
	        // BROADCASTALL:
			if(command.equals(FUSECMD_BROADCASTALL) && user!=null)
			{
				StringTokenizer st = new StringTokenizer(whole, "/");

				st.nextToken();	// command
				String channel = st.nextToken();	// channel
				
				// Example: BROADCASTALL/chat/hello/world gives channel chat at index 13, the next
				// slash at 17 and tag hello/world, so slashes inside the tag survive. If no slash
				// follows the channel, the whole message is sent as the tag.
				int chPos = whole.indexOf(channel,8);
				int tagPos = whole.indexOf("/", chPos);
				String tag = tagPos > 0 ? whole.substring(tagPos+1) : whole;
				fcm.broadcastToAll(channel, tag);
			}
			
			// BROADCASTTO
			else if(command.equals(FUSECMD_BROADCASTTO) && user!=null)
			{
				StringTokenizer st = new StringTokenizer(whole, "/");

				st.nextToken();	// command
				String userlist = st.nextToken();	// users
				String channel = st.nextToken();
				// Example: BROADCASTTO/a b/chat/hi gives users a and b, channel chat at 16, the
				// slash at 20 and tag hi. User names are separated by spaces inside the second
				// slash field.
				int tmp = whole.indexOf(channel, 8+userlist.length());
				tmp = whole.indexOf("/", tmp);
				String tag = tmp > 0 ? whole.substring(tmp+1) : whole;

				StringTokenizer tokens = new StringTokenizer(userlist, " ");
				Vector v = new Vector(tokens.countTokens());
				while(tokens.hasMoreTokens()) {
					v.addElement(tokens.nextToken());
				}

				fcm.broadcastToUsers(v, channel, tag);
			}

			// USERKILL:
			else if(command.equals(FUSECMD_USERKILL) && user!=null)
			{
				AccessControl ac = FUSEEnvironment.getAccessControl();
				// Only members of the can_kill group may kill a connection; the check runs before
				// the target name is read.
				if(!ac.getIsMemberOfGroup(user, "can_kill")) {
					generateError(-2000, "You have not enough privileges");
					return;
				}
				StringTokenizer st = new StringTokenizer(whole, " ");
				st.nextToken();
				// This local shadows the user field, which is why the log line uses this.user for
				// the name of the user doing the kill.
				String user = st.nextToken();
				
				FUSEClientConnection x = fcm.getUserConnection(user);
				if(x == null) {
					generateError(-1999, "User not connected");
					return;
				}
				Log.status("USER "+this.user.getName()+" KILLS "+user);
				
				// The ban starts now and lasts access_control.banning_time milliseconds, 600000
				// (ten minutes) by default. It is set on the target's IP before its connection is
				// released.
				long interval = Long.parseLong(FUSEEnvironment.getProperty("access_control.banning_time", "600000"));
				ac.setIpBanned(x.getClientIp(), new Date((new Date()).getTime() + interval));
				x.release();
			}
			else
			{
				/**
				 * There are commands, where no user login is needed.
				 */
				boolean myCommand = projectSpecificCommand(command, whole); 
				// A subclass returns true from projectSpecificCommand to claim a command. It is
				// consulted before the built-in REGISTER, UPDATE, INFORETRIEVE and LOGIN, so it
				// can also replace them.
				if(!myCommand)
	        	{
	        		if(command.equals(FUSECMD_REGISTER) || command.equals(FUSECMD_UPDATE))
					{
			    		try
	            		{
			    			// Am I updating?
			    			boolean isUpdate = command.equals(FUSECMD_UPDATE);
			    			
			    			// UPDATE needs a logged-in user because it reloads that user's stored
			    			// record by name and applies the changes to it.
			    			if(isUpdate && this.user == null) {
			    				generateError(-3, "cannot update user who has not logged in");
								return;
			    			}
			    			
			    			FUSEUser newUser = null;
			    			if(isUpdate) {
								newUser = FUSEEnvironment.getRegister().loadUser(this.user.getName());
							}
			    			else {
			    				newUser = FUSEEnvironment.getRegister().createNewUser();
			    			}
	                		// Everything after the first space is passed on; if there was no
	                		// space, ind is -1 and the whole message, command included, is passed.
	                		newUser.handleFusePRegistration(whole.substring(ind+1));
	                		if(!isUpdate) {
	                			FUSEEnvironment.getRegister().saveUser(newUser);
		        			}
	                		else {
	                			FUSEEnvironment.getRegister().updateUser(newUser);
	                		}
	                		// A successful REGISTER also attaches the new user to this connection,
	                		// but gotOk and the access log are left to LOGIN.
	                		this.user = newUser;
	                		generateOk();
	                	}
	            		catch(UserExistsException eUec)
	            		{
	                		generateError(-2, "user already exists");
	            		}
	            		catch(Exception eG)
	            		{
	                		Log.error(eG);
	                		generateError(-1, "weird error");
	            		}
	        		}
	        		else if(command.equals(FUSECMD_INFORETRIEVE))
	        		{
	            		try
	            		{
	            			StringTokenizer st = new StringTokenizer(whole, " ");
	            			st.nextToken();
	                		String login = st.nextToken();
	                		String password = st.nextToken();
	                		
		                	// INFORETRIEVE authenticates and replies with the user object as a
		                	// USEROBJECT message. It sets user but, unlike LOGIN, sets neither
		                	// gotOk nor the access log.
		                	user = FUSEEnvironment.getAuthenticator().login(login, password);
	            			Log.status(getUserInfoString());
	                		processFuseMessage("USEROBJECT", user.toFusePString());
	                	}
	            		catch(IncorrectLoginException eLg)
	            		{
	                		generateError(-3, "login incorrect");
	            		}
	            		catch(Exception eG)
	            		{
	                		Log.error("#WIERD ERROR#");
	                		Log.error(eG);
	                		generateError(-1, "weird error");
	            		}
	        		}
	        		else if(command.equals(FUSECMD_LOGIN))
	        		{
	        			if(!checkedCorrectVersion || !checkedKeyEncryption)
						{
	        				generateError(-500, "connection not secured");
	        				return;
	        			}
	            		try
	            		{
	            			StringTokenizer st = new StringTokenizer(whole, " ");
	            			st.nextToken();
	                		String login = st.nextToken();
	                		String password = st.nextToken();
	                		
			                user = FUSEEnvironment.getAuthenticator().login(login, password);
			                // Within this class, only this branch sets gotOk.
			                gotOk = true;
	        				generateOk();
	        				writeLog(user, client, this);
	        			}
	            		catch(IncorrectLoginException eLg)
	            		{
	                		generateError(-3, "login incorrect");
	            		}
	            		catch(Exception eG)
	            		{
	                		Log.error("#WIERD ERROR#");
	                		Log.error(eG);
	                		generateError(-1, "weird error");
	            		}
	        		}
	        		else
	        		{
		            	generateError(-999, "Could not understand! Command was="+command);
	        		}
	        	}
        	}
        }
        catch(Exception x)
        {
        	Log.error(x);
        }
    }
    
    /**
     * Hook for subclasses. The default claims no command, so every message reaches the built-in
     * handling.
     */
    protected boolean projectSpecificCommand(String command, String message) throws Exception
    {
    	return false;
    }
    
    /**
	 * Write a nice access log of the user who successfully logged
	 * in.
	 * 
	 * @param user FUSEUser
	 * @param client socket
	 * @param connection FUSEClientConnection
	 */
	protected void writeLog(FUSEUser user, Socket client, FUSELightConnection connection) {
		String logFName = FUSEEnvironment.getProperty("access_log.file");
		// The file is opened read-write and moved to its end, so each login appends. An
		// IOException is logged and does not stop the database step below.
		try (RandomAccessFile file = new RandomAccessFile(new File(logFName), "rw")) {

			file.seek(file.length());
			String date = "";

			// line format
			// date | user | ip | host | connectionID
			
			DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			// Each entry starts with a newline and holds tab-separated fields: the time
			// (day.month.year hours:minutes:seconds), user name, IP, host name and connection id.
			// If gathering any field throws, a line with the time, exception class and message is
			// written instead, without the leading newline.
			try {
				date += "\n" + df.format(new java.util.Date());
				date += "\t" + user.getName();
				date += "\t" + client.getInetAddress().getHostAddress();
				date += "\t" + client.getInetAddress().getHostName();
				date += "\t" + connection.id;
			}
			catch(Exception ex) {
				date = df.format(new java.util.Date()) + "\t " + ex.getClass().getName() + "\t" + ex.getMessage();
			}

			file.writeBytes(date);

	    	Log.status("User "+user.getName()+" logged in.");
			Log.status("ip="+client.getInetAddress().getHostAddress()+" host="+client.getInetAddress().getHostName());
	    }
		catch(IOException x) {
			Log.error(x);
		}
		
		// Save to Database
		try {
			// The Access record is filled from the same socket data; failures here are only
			// logged.
			accessLogEntry = (Access)FUSEEnvironment.getDatabaseProxy().getDatabase().createNew("Access");
			accessLogEntry.setTime(new Date());
			accessLogEntry.setUser(user);
			accessLogEntry.setIp(client.getInetAddress().getHostAddress());
			accessLogEntry.setDomain(client.getInetAddress().getHostName());
		}
		catch(Exception ex) {
			Log.error(ex);
		}
	}
}
