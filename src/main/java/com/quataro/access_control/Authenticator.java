/*
 * Turns a name and password into the stored FUSEUser by loading the user through the shared
 * Register and comparing the password.
 */
package com.quataro.access_control;

import com.quataro.FUSEEnvironment;
import com.quataro.IncorrectLoginException;
import com.quataro.storage.DatabaseException;
import com.quataro.storage.data_objects.FUSEUser;

import java.rmi.RemoteException;

/**
 * Checks a user's name and password against the stored user.
 */
public class Authenticator {

	public FUSEUser login(String name, String password)
	        throws IncorrectLoginException, ClassNotFoundException, DatabaseException, RemoteException
	{
		FUSEUser user = FUSEEnvironment.getRegister().loadUser(name);
		// An unknown name and a wrong password throw the same exception; a null password throws
		// NullPointerException from equals.
		if(user==null || !password.equals(user.getPassword()))
			throw new IncorrectLoginException();
		return user;
	}
}
