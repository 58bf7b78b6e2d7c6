/*
 * Saves one access record (time, user, IP address, domain and an optional logout time) as a row in
 * the access table. Callers fill the fields through the setters and then call insert with an open
 * connection. Insert prepares the statement, binds the values in column order through
 * setPreparedValues, and runs it. SQL failures are logged and rethrown as DatabaseException.
 */
package com.quataro.storage.sql.data_objects;

import com.quataro.Log;
import com.quataro.storage.DatabaseException;
import com.quataro.storage.data_objects.Access;
import com.quataro.storage.data_objects.FUSEUser;
import com.quataro.storage.sql.SQLDataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SQLAccess extends Access implements SQLDataObject
{	
	/**
	 * Insert never writes this id; only setId changes it.
	 */
	private long id = 0;
	private Date date = null;
	private FUSEUser user = null;
	private String ip = "";
	private String domain = "";
	private Date logoutTime = null;
	
	public SQLAccess() 
	{
	}
	
	@Override
	public void delete(Connection connection) throws DatabaseException
	{
		Log.error("SQLAccessLog::delete() not implemented.");		
	}

	public String getDomain() 
	{
		return domain;
	}

	public long getId() 
	{
		return id;
	}

	public String getIp() 
	{
		return ip;
	}

	public Date getLogoutTime() 
	{
		return logoutTime;
	}

	@Override
	public Date getTime() 
	{
		return date;
	}

	@Override
	public FUSEUser getUser() 
	{
		return user;
	}
	
	@Override
	public void insert(Connection connection) throws DatabaseException
	{
		PreparedStatement insertStmt = null;
		
		try
		{			
			String query = "INSERT INTO access (date, user_id, ip, domain, logout_time) VALUES (?,?,?,?,?)";
			insertStmt = connection.prepareStatement(query);
			// Time and user must be set before this call, since both are read without a null
			// check.
			setPreparedValues(insertStmt);			
			insertStmt.executeUpdate();
			insertStmt.close();
		} 
		catch (SQLException e) 
		{
			Log.error(e);
			// Only the log keeps the original SQLException; the caller sees a generic message.
			throw new DatabaseException("SQL Error");
		}
		finally
		{
			try
			{
				if (insertStmt != null)
					insertStmt.close();
			} 
			catch (SQLException e) 
			{
				Log.error(e);
				throw new DatabaseException("SQL Error");
			}
		}		
	}

	public void setDomain(String domain) 
	{
		this.domain = domain;
	}

	public void setId(long id) 
	{
		this.id = id;
	}

	public void setIp(String ip) 
	{
		this.ip = ip;
	}

	public void setLogoutTime(Date logoutTime) 
	{
		this.logoutTime = logoutTime;
	}
	
	private void setPreparedValues(PreparedStatement preparedStatement) throws SQLException
	{						
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // not thread-safe, so one per insert
		
		// Dates are bound as formatted text, not as SQL timestamp objects.
		preparedStatement.setObject(1, sdf.format(this.date));
		preparedStatement.setLong(2, this.user.getId());
		preparedStatement.setString(3, ip);
		preparedStatement.setString(4, domain);
		// A null logout time binds SQL NULL instead of formatted text.
		preparedStatement.setObject(5, logoutTime == null ? null : sdf.format(this.logoutTime));
	}	
	
	public void setTime(Date time) 
	{
		this.date = time;
	}

	public void setUser(FUSEUser user) 
	{
		this.user =  user;
	}
	
	@Override
	public void update(Connection connection) throws DatabaseException
	{
		Log.error("SQLAccessLog::update() not implemented.");
	}
}
