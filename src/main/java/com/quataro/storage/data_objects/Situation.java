package com.quataro.storage.data_objects;

import com.quataro.storage.FUSEDataObject;

import java.util.Date;

/**
 * The Situation class represents the counts of games and
 * users in one Cottage at one time.
 */
public abstract class Situation implements FUSEDataObject {

	public abstract int getActiveGameCount();
	public abstract Cottage getCottage();
	public abstract Date getTime();
	public abstract int getTotalUsers();
	public abstract int getUsersPlaying();

	public abstract void setActiveGameCount(int count);
	public abstract void setCottage(Cottage cottage);
	public abstract void setTime(Date time);
	public abstract void setTotalUsers(int count);
	public abstract void setUsersPlaying(int count);

	public String getType()
	{
		return "Situation";
	}

	public String getCacheKey()
	{
		return null;
	}
}
