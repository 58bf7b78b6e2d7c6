package com.quataro.access_control;

import com.quataro.FUSEEnvironment;
import com.quataro.storage.data_objects.FUSEUser;

import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Banned addresses and group membership. The members of a group are
 * named, comma-separated, in the property access_control.group.&lt;group&gt;.
 */
public class AccessControl {

	/** Banned address to the Date its ban ends. */
	private Hashtable bannedIps = new Hashtable();

	public boolean getIpBanned(String ip)
	{
		Date until = (Date)bannedIps.get(ip);
		return until!=null && until.after(new Date());
	}

	public void setIpBanned(String ip, Date until)
	{
		bannedIps.put(ip, until);
	}

	public boolean getIsMemberOfGroup(FUSEUser user, String group)
	{
		String members = FUSEEnvironment.getProperty("access_control.group."+group);
		if(members==null)
			return false;
		StringTokenizer st = new StringTokenizer(members, ",");
		while(st.hasMoreTokens())
		{
			if(st.nextToken().trim().equals(user.getName()))
				return true;
		}
		return false;
	}
}
