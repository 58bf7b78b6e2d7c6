package com.quataro.storage.sql;

import com.quataro.storage.DatabaseException;
import com.quataro.storage.FUSEDataObject;

import java.sql.Connection;

/**
 * This interface adds the
 * basic methods required for an SQL based database
 * to operate to the <code>FUSEDataObject</code>
 * interface. 
 */
public interface SQLDataObject extends FUSEDataObject {

	/** 
	 * Saves this data object in the database. The 
	 * object's settings should not be altered, only written
	 * out to the database. 
	 */
	public void insert(Connection con) throws DatabaseException;
	public void update(Connection con) throws DatabaseException; 
	public void delete(Connection con) throws DatabaseException;
	
}
