package com.quataro.storage.data_objects;

import com.quataro.storage.DatabaseException;

import java.io.Serializable;

/**
 * A user already exists in the database - the username
 * is already occupied.
 */
public class UserExistsException extends DatabaseException implements Serializable {

	public UserExistsException()
	{
		super("User exists");
	}
}
