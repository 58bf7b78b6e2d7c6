package com.quataro.access_control;

import com.quataro.FUSEEnvironment;
import com.quataro.storage.DatabaseException;
import com.quataro.storage.FUSEDatabase;
import com.quataro.storage.data_objects.FUSEUser;

import java.rmi.RemoteException;

/**
 * Creates, stores and loads users through the environment's database.
 */
public class Register {

	public FUSEUser createNewUser() throws ClassNotFoundException, RemoteException
	{
		return (FUSEUser)getDatabase().createNew("FUSEUser");
	}

	/**
	 * Stores a new user; throws UserExistsException when the name is taken.
	 */
	public void saveUser(FUSEUser user) throws DatabaseException, RemoteException
	{
		getDatabase().insert(user);
	}

	public void updateUser(FUSEUser user) throws DatabaseException, RemoteException
	{
		getDatabase().update(user);
	}

	/**
	 * Returns the stored user of that name, or null.
	 */
	public FUSEUser loadUser(String name) throws ClassNotFoundException, DatabaseException, RemoteException
	{
		return createNewUser().getUserWithName(name);
	}

	private FUSEDatabase getDatabase()
	{
		return FUSEEnvironment.getDatabaseProxy().getDatabase();
	}
}
