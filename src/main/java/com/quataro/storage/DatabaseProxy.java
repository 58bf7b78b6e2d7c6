package com.quataro.storage;

import com.quataro.Log;
import com.quataro.storage.sql.SQLDatabaseImpl;

import java.rmi.Naming;

/**
 * DatabaseProxy makes sure the reference to the database object
 * is held alive.
 */
public class DatabaseProxy {
	
	public DatabaseProxy(String rmiUrl)
	{
		this.rmiUrl = rmiUrl;
	}
	
	/**
	 * Return a reference to a database. The reference is refetched
	 * when it is missing or older than two minutes.
	 */
	public synchronized FUSEDatabase getDatabase()
	{
		long now = System.currentTimeMillis();
		if(now-lastReferenceTime>1000*60*2 || reference==null)
		{
			this.refetchReference();		
		}
		return reference;
	}
	
	/**
	 * Forces the lookup of the database. This may be expensive
	 * to call often.
	 */
	public synchronized void refetchReference()
	{
		if(rmiUrl==null)
		{
			Log.status("WARNING: RMI url to the database not defined!");
			return;
		}
		try
		{
			if(!rmiUrl.equals("local"))
				reference = (FUSEDatabase)Naming.lookup(rmiUrl);
			else
				reference = SQLDatabaseImpl.getLocalInstance();
		}
		catch(Exception e)
		{
			Log.error(e);
		}		
	}
	
	private String rmiUrl;
	
	/**
	 * The latest instance used.
	 */
	FUSEDatabase reference=null;
	
	/**
	 * The time stamp (in milliseconds) when the reference 
	 * was last used.
	 */
	public long lastReferenceTime = 0;
	
}
