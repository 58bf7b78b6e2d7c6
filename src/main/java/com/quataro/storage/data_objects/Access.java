package com.quataro.storage.data_objects;

import com.quataro.storage.FUSEDataObject;

import java.util.Date;

/**
 * The Access class represents one web access from one
 * IP address by one user.
 */
public abstract class Access implements FUSEDataObject {
	
	public abstract long getId();
	public abstract Date getLogoutTime();
	public abstract String getDomain();
	public abstract Date getTime();
	public abstract String getIp();
	public abstract FUSEUser getUser();
	
	
	public abstract void setId(long id);		
	public abstract void setLogoutTime(Date logoutTime);		
	public abstract void setDomain(String domain);
	public abstract void setTime(Date time);
	public abstract void setIp(String ip);
	/** Sets the user involved. */
	public abstract void setUser(FUSEUser user);	
	
	public String getType()
	{
		return "Access";
	}
	
	public String getCacheKey()
	{
		return null;
	}
}
