package com.quataro.storage.sql;

import com.quataro.storage.DatabaseException;
import com.quataro.storage.ObjectQueryBean;

import java.sql.Connection;
import java.util.Vector;

/**
 * An object query that the SQL database runs on one of its connections.
 */
public interface SQLObjectQueryBean extends ObjectQueryBean {

	public Vector execute(Connection con) throws DatabaseException;

}
