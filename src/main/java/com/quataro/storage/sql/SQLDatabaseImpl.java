/*
 * FUSEDatabase backed by SQL and exported over RMI. Each insert, update, delete and query takes a
 * pooled connection from the DatabaseConnectionManager singleton. It then casts its argument to
 * the SQL-specific type, delegates the work to it, and returns the connection in a finally block.
 * createNew turns an interface name into a class named "SQL" plus that name, found in a list of
 * packages, and caches the result. The package list comes from the constructor's properties file.
 */
package com.quataro.storage.sql;

import com.quataro.FUSEEnvironment;
import com.quataro.Log;
import com.quataro.storage.DatabaseException;
import com.quataro.storage.FUSEDataObject;
import com.quataro.storage.FUSEDatabase;
import com.quataro.storage.ObjectQueryBean;
import com.quataro.storage.SummaryQueryBean;

import java.io.FileInputStream;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class SQLDatabaseImpl extends UnicastRemoteObject implements FUSEDatabase {

	/**
	 * The connection manager loads its own properties file, named by the "db.properties"
	 * environment property; propertiesFile here only supplies extra object packages.
	 */
	public  SQLDatabaseImpl(String propertiesFile) throws Exception
	{
		super();
		connMgr = DatabaseConnectionManager.getInstance();
		try(FileInputStream in = new FileInputStream(propertiesFile)) { properties.load(in); }
		if(connMgr==null)
			Log.error("Could not get a ConnectionManager");

		int i = 0;
		String s;
		// The built-in package is searched first, and the search stops at the first match, so its
		// classes win over same-named ones in configured packages.
		objectPackages.addElement("com.quataro.storage.sql.data_objects");
		// Keys must be numbered from 0 without gaps: with only "...package.0" and "...package.2"
		// set, the scan stops at 1 and adds just the first.
		while((s=properties.getProperty("database.object_package."+(i++)))!=null)
		{
			objectPackages.addElement(s);
			Log.status("Added object package: "+s);
		}
	}


	/* (non-Javadoc)
	 * @see com.quataro.storage.FUSEDatabase#createNew(java.lang.String)
	 */
	public FUSEDataObject createNew(String className)
	        throws ClassNotFoundException, RemoteException
	{
		Class c = (Class) classCache.get(className);
		if(c==null)
		{
			try
			{
				int i = 0;
				while(i<objectPackages.size())
				{
					try
					{
					Log.status(objectPackages.elementAt(i));
					// For example "FUSEUser" with the built-in package resolves to
					// com.quataro.storage.sql.data_objects.SQLFUSEUser.
					c = Class.forName((String)objectPackages.elementAt(i)+".SQL"+className);
					break;
					}
					catch(ClassNotFoundException e)
					{
					}
					i++;
				}
			}
			catch(Exception e)
			{
				Log.error(e);				
				throw new ClassNotFoundException();
			}
			// Reached when every package was tried without a match.
			if(c==null)
				throw new ClassNotFoundException();
			
			// Only found classes are cached, so an unknown name repeats the package search on
			// every call.
			classCache.put(className, c);
		}
		try
		{
			// Returns a fresh instance each call; a failure to instantiate is reported to the
			// caller as ClassNotFoundException.
			return (FUSEDataObject)c.newInstance();
		}
		catch(Exception e)
		{
			Log.error(e);
			throw new ClassNotFoundException();
		}		
	}

	/* (non-Javadoc)
	 * @see com.quataro.storage.FUSEDatabase#delete(com.quataro.storage.FUSEDataObject)
	 */
	public void delete(FUSEDataObject o)
	        throws DatabaseException, RemoteException
	{
		Connection con = null;
		try
		{		
			con = connMgr.getConnection();
			if(con==null)
			{
				Log.error("Can't get connection");
				throw new DatabaseException("");
			}
			// Throws ClassCastException for an object that is not an SQLDataObject; the finally
			// block still returns the connection.
			SQLDataObject sqldo = (SQLDataObject)o;
			sqldo.delete(con);
		}
		finally
		{
			// freeConnection returns at once on null, so this also runs when no connection was
			// obtained.
			connMgr.freeConnection(con);
		}
	}

	protected static SQLDatabaseImpl localInstance;
	/**
	 * Lazily builds one instance from "./db.properties" in the working directory; if construction
	 * fails, it returns null and tries again on the next call.
	 */
	public static SQLDatabaseImpl getLocalInstance()
	{
		try
		{
			if(localInstance==null)
				localInstance = new SQLDatabaseImpl("./db.properties");
		}
		catch(Exception e)
		{
			Log.error(e);
		}
		return localInstance;
	}
	
	/* (non-Javadoc)
	 * @see com.quataro.storage.FUSEDatabase#insert(com.quataro.storage.FUSEDataObject)
	 */
	public FUSEDataObject insert(FUSEDataObject o)
	        throws DatabaseException, RemoteException
	{
		Connection con = null;
		try
		{		
			con = connMgr.getConnection();
			if(con==null)
			{
				Log.error("Can't get connection");
				throw new DatabaseException("SQLDatabaseImpl:insert()");
			}
			SQLDataObject sqldo = (SQLDataObject)o;
			sqldo.insert(con);
			// Returns the same object, with whatever fields its insert(con) filled in.
			return o;
		}
		finally
		{
			connMgr.freeConnection(con);
		}
	}
	
	public static void main(String[] args)
	{
		try
		{
			// args[0] is the RMI name to bind and args[1] the properties file; missing arguments
			// throw ArrayIndexOutOfBoundsException, which lands in the catch and prints the usage
			// line.
			FUSEEnvironment.init(args[1]); // names the db.properties that the connection manager reads
			SQLDatabaseImpl sdi = new SQLDatabaseImpl(args[1]); // this initializes the properties etc.
			Naming.rebind(args[0],sdi);
			Log.status("SQLDatabaseImpl up and running in address:"+args[0]);
		}
		catch(Exception e)
		{
			Log.error(e);
			Log.status("Usage: java .com.quataro.storage.sql.SQLDatabaseImpl [rmiUrl] [properties]");
		}
	}

	/* (non-Javadoc)
	 * @see com.quataro.storage.FUSEDatabase#query(com.quataro.storage.ObjectQueryBean)
	 */
	public Vector query(ObjectQueryBean q)
	        throws DatabaseException, RemoteException
	{
		Connection con = null;
		Vector res = null;
		try
		{		
			con = connMgr.getConnection();
			if(con==null)
			{
				Log.error("Can't get connection");					
				throw new DatabaseException("");
			}
			SQLObjectQueryBean soqb = (SQLObjectQueryBean)q;
			// The bean's result is returned as it is, including null.
			res = soqb.execute(con);			
			
		}
		finally
		{
			connMgr.freeConnection(con);
		}
		return res;
	}
	
	public Object querySummary(SummaryQueryBean q)
	    throws DatabaseException, RemoteException 
	{
		Connection con = null;
		Object res = null;
		try
		{		
			con = connMgr.getConnection();
			if(con==null)
			{
				Log.error("Can't get connection");					
				throw new DatabaseException("");
			}
			SQLSummaryQueryBean sqb = (SQLSummaryQueryBean)q;
			res = sqb.execute(con);			
			
		}
		finally
		{
			connMgr.freeConnection(con);
		}
		return res;
	}
	

	/* (non-Javadoc)
	 * @see com.quataro.storage.FUSEDatabase#update(com.quataro.storage.FUSEDataObject)
	 */
	public FUSEDataObject update(FUSEDataObject o)
	        throws DatabaseException, RemoteException
	{
		Connection con = null;
		try
		{		
			con = connMgr.getConnection();
			if(con==null)
			{
				Log.error("Can't get connection");
				throw new DatabaseException("");
			}
			SQLDataObject sqldo = (SQLDataObject)o;
			sqldo.update(con);
			return o;
		}
		finally
		{
			connMgr.freeConnection(con);
		}
	}

	/**
	 * Mapping from the class names given to be created (e.g. "FUSEUser")
	 * to a cached Class object of the implementing class (e.g. SQLFUSEUser).
	 */
	protected Hashtable classCache = new Hashtable(10);
	
	/**
	 * List of packages to look for declarations in.
	 */
	protected Vector objectPackages = new Vector(2);
	
	/**
	 * Database connection manager.
	 */
	protected DatabaseConnectionManager connMgr;
	
	/**
	 * Read only in the constructor, to collect object packages.
	 */
	protected Properties properties = new Properties();
}
