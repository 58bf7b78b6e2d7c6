package com.quataro.storage;

import java.io.Serializable;

/**
 * All objects to be stored in the database should implement
 * this interface.
 */
public interface FUSEDataObject extends Serializable {
	
	public String getType();	
	public String getCacheKey();

}
