package com.quataro;

/**
 * The login name or the password given is not correct.
 */
public class IncorrectLoginException extends Exception {

	public IncorrectLoginException()
	{
		super("Incorrect login");
	}
}
