package com.quataro.storage;

/**
 * An exception in database storage or retrieval of data
 * has occured.
 */
public class DatabaseException extends Exception {

	public DatabaseException(String s)
	{
		super(s);
	}
}
