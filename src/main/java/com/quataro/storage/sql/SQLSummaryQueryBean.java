package com.quataro.storage.sql;

import com.quataro.storage.DatabaseException;
import com.quataro.storage.SummaryQueryBean;

import java.sql.Connection;

/**
 * A summary query that the SQL database runs on one of its connections.
 */
public interface SQLSummaryQueryBean extends SummaryQueryBean {

	public Object execute(Connection con) throws DatabaseException;

}
