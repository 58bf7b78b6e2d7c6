package com.quataro.storage.sql;

import com.quataro.FUSEEnvironment;
import com.quataro.Log;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * The <code>DatabaseConnectionManager</code> handles connections
 * with database, creating new connections when necessary and
 * reusing old ones. It is a singleton class.
 * <p>
 * Usage:<br/>
 * <code>Connection con = DatabaseConnectionManager.getInstance().getConnection();</code><br/>
 * ...work...<br/>
 * <code>DatabaseConnectionManager.getInstance().freeConnection(con);</code>
 */
public class DatabaseConnectionManager {

	/** The singleton DatabaseConnectionManager instance. */
	protected static DatabaseConnectionManager instance;
	
	protected int createdConnections=0; // the connections created so far
	
	/** The properties used to define the database connection manager. */
	protected Properties props;
	/** The database driver used. */
	protected Driver driver;
	/** The maximum number of database connections allowed. */
	protected int maxConnections;
	
	protected String url;
	protected String username;
	protected String password;

	protected Object lock = new Object();
	
	private Vector availableConnections = new Vector();
	
	private DatabaseConnectionManager(String sProperties)
	{
		try
		{
			props = new Properties();
			try(FileInputStream in = new FileInputStream(sProperties)) { props.load(in); }
			
			url = props.getProperty("db.url");
			username = props.getProperty("db.user");
			password = props.getProperty("db.password");

			// First try to start the JDBC driver(s)
			String sDriver = props.getProperty("drivers");
			try
			{
				driver = (Driver)Class.forName(sDriver).newInstance();
				DriverManager.registerDriver(driver);
			}
			catch(Exception e)
			{
				Log.error("Error in loading driver:"+sDriver);
				throw e;
			}
			String sMaxConn = props.getProperty("database_manager.maxconnections", "20");
			maxConnections = Integer.parseInt(sMaxConn);
			Log.status("Max database connections = "+maxConnections);
		}
		catch(Exception e)
		{
			Log.error("DatabaseConnectionManager init failed!");
			Log.error(e);
		}
	}
	
	
	/**
	 * Creates a new connection to the database. Returns null
	 * if the connection could not be created.
	 */
	protected Connection createNewConnection()
	{
		Connection con=null;
		createdConnections++;
		try {
		    if(username==null)
			con = DriverManager.getConnection(url);
		    else
			con = DriverManager.getConnection(url, username, password);
		}
		catch(SQLException e)
		{
			Log.error("Can't create a new connection for "+url);
			Log.error(e);
			createdConnections--; // none was created
		}
		return con;
	}
	
	public void freeConnection(Connection con)
	{
		if(con==null) return;
		Log.debug("free connection: "+con+"/"+Thread.currentThread());
		synchronized(lock)
		{
			availableConnections.addElement(con);
			Log.debug("notify");
			lock.notifyAll();
		}
	}
	
	/**
	 * Gets a database connection. If there is no free connection left,
	 * and the maximum number of allowed connections are not created, a
	 * new connection is created. If the maximum number of connections
	 * are already reached, this call waits up to ten seconds for another
	 * connection to be freed, and returns null if none was.
	 */
	public Connection getConnection()
	{
		Connection con = null;
		synchronized(lock)
		{
			if(availableConnections.size()>0)
			{
				con = (Connection)(availableConnections.lastElement());
				availableConnections.removeElementAt(availableConnections.size()-1);
				try
				{
					if(con.isClosed())
					{
						Log.status("Closed/damaged connection in stack!");
						this.createdConnections--;
						con = getConnection(); // take another, or create one in its place
					}
				}
				catch(SQLException e)
				{
					this.createdConnections--;
					con = getConnection();
				}				
			}
			else
			{
				if(maxConnections<1 || createdConnections<maxConnections)
					con = createNewConnection();
				else
				{
					// wait for another to be freed				
					
					// We do ONE shot at this. If nothing available, 
					// return null.
					
					try
					{
						Log.status("Obliged to wait for database connection! "+Thread.currentThread());
						lock.wait(10000);
						if(availableConnections.size()>0)
							con = getConnection(); // take the one freed
						else
							Log.status("Waiting for connection timeouted!");
					}
					catch(InterruptedException e)
					{
						Log.status("Waiting interrupted");
						con = getConnection();
					}				
				}
			}
		}
		if(con==null)
			Log.status("DatabaseConnection was null!!");
		Log.debug("get connection "+con+"/"+Thread.currentThread());
		return con;
	}
    
	
	/**
	 * Returns instance of the singleton. The properties file
	 * is named by the "db.properties" environment property.
	 */   
    public static DatabaseConnectionManager getInstance() {
        synchronized (DatabaseConnectionManager.class) {
            if (instance == null) {
                instance = new DatabaseConnectionManager(FUSEEnvironment.getProperty("db.properties", "db.properties"));
            }
        }
        
        return instance;
    }
}
