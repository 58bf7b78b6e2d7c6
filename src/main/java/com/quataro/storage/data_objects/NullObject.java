/*
 * A serializable placeholder whose only behaviour is printing "NullObject".
 */
package com.quataro.storage.data_objects;

import java.io.Serializable;

/**
 * A null object.
 */
public class NullObject implements Serializable{
	
	public String toString()
	{
		return "NullObject";	
	}

}
