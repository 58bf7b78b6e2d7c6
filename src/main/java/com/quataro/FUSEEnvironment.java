/*
 * Holds the server's process-wide state in static fields: the properties that init loads and one
 * lazily built instance each of the secret key, database proxy, access control, register and
 * authenticator. Any caller reads settings through the getProperty methods, so init must run
 * before a getter whose object reads a property, such as getDatabaseProxy. Every getter is
 * synchronized, so concurrent first calls still create a single instance.
 */
package com.quataro;

import com.quataro.access_control.AccessControl;
import com.quataro.access_control.Authenticator;
import com.quataro.access_control.Register;
import com.quataro.security.SecretKey;
import com.quataro.security.VerySimpleSecretKey;
import com.quataro.storage.DatabaseProxy;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The server's environment: the properties loaded by init, and the
 * shared instances that the connections use.
 */
public class FUSEEnvironment {

	/**
	 * Properties.load adds to the entries already here, so a later init overrides only the keys
	 * its file names and keeps the others.
	 */
	private static Properties properties = new Properties();

	private static SecretKey secretKey;
	private static DatabaseProxy databaseProxy;
	private static AccessControl accessControl;
	private static Register register;
	private static Authenticator authenticator;

	/**
	 * Loads the environment properties file.
	 */
	public static void init(String file) throws IOException
	{
		FileInputStream in = new FileInputStream(file);
		try
		{
			properties.load(in);
		}
		finally
		{
			// Closing in finally releases the file even when load fails on a malformed file; the
			// IOException still reaches the caller.
			in.close();
		}
		Log.status("Environment loaded from "+file);
	}

	public static String getProperty(String key)
	{
		return properties.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue)
	{
		return properties.getProperty(key, defaultValue);
	}

	public static int getIntProperty(String key, int defaultValue)
	{
		String s = properties.getProperty(key);
		if(s==null)
			return defaultValue;
		// A missing key gives the default, and surrounding blanks are trimmed, so " 8080 " gives
		// 8080; a non-numeric value throws NumberFormatException instead of falling back to the
		// default.
		return Integer.parseInt(s.trim());
	}

	public static synchronized SecretKey getSecretKey()
	{
		if(secretKey==null)
			secretKey = new VerySimpleSecretKey();
		return secretKey;
	}

	public static synchronized DatabaseProxy getDatabaseProxy()
	{
		if(databaseProxy==null)
			databaseProxy = new DatabaseProxy(getProperty("database.rmi_url"));
		return databaseProxy;
	}

	public static synchronized AccessControl getAccessControl()
	{
		if(accessControl==null)
			accessControl = new AccessControl();
		return accessControl;
	}

	public static synchronized Register getRegister()
	{
		if(register==null)
			register = new Register();
		return register;
	}

	public static synchronized Authenticator getAuthenticator()
	{
		if(authenticator==null)
			authenticator = new Authenticator();
		return authenticator;
	}
}
