package com.quataro.storage.sql.data_objects;

import com.quataro.Log;
import com.quataro.storage.DatabaseException;
import com.quataro.storage.data_objects.Cottage;
import com.quataro.storage.data_objects.Situation;
import com.quataro.storage.sql.SQLDataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SQLSituation extends Situation implements SQLDataObject
{
	private Cottage cottage = null;
	private int no_of_games = 0;
	private int users_in_game = 0;
	private int users_total = 0;
	private Date time = null;
	
	private static SimpleDateFormat sdf;
	
    /**
	 * Deleting a situation is not implemented; only logs an error
     * @throws DatabaseException 
	 */
	public void delete( Connection conn ) throws DatabaseException {
	    Log.error("SQLSituation:delete not implemented.");
	}

	/**
	 * Return the number of active games
	 */
	public int getActiveGameCount()
	{	return no_of_games;
	}

	/**
	 * Return the Cottage object which is associated with the situation object
	 */
	public Cottage getCottage()
	{	return cottage;
	}
	
	/**
	 * Return the time that the situation was logged
	 */
	public Date getTime()
	{	return time;
	}

	/**
	 * Return the total number of users currently using the server
	 */
	public int getTotalUsers()
	{	return users_total;
	}

	/**
	 * Return the number of users currently playing games on the server
	 */
	public int getUsersPlaying()
	{	return users_in_game;
	}
	
	/**
	 * Insert the Object into permanent storage
     * @throws DatabaseException 
	 */
	public void insert( Connection conn ) throws DatabaseException {    
        PreparedStatement pst = null;
        
        try {        
            String insertQuery = "INSERT INTO situation (cottage_id, no_of_games, users_in_game, users_total, time) VALUES (?,?,?,?,?)";
            pst = conn.prepareStatement(insertQuery);
            
            setPreparedValues( pst );
           
            pst.executeUpdate();
            
            pst.close();
        }
        catch (SQLException e) {
            Log.error(e);
            throw new DatabaseException( "SQL Error" );
        }
        finally {            
            try { 
                if ( pst != null ) pst.close();
            }
            catch (SQLException e) {
                Log.error(e);
                throw new DatabaseException( "SQL Error" );
            }
        }
	}

	/**
	 * Set the number of active game for the current situation
	 */
	public void setActiveGameCount(int no_of_games)
	{	this.no_of_games = no_of_games;	
	}

	/**
	 * Set the Cottage object for this situation
	 */
	public void setCottage(Cottage cottage)
	{	this.cottage = cottage;
	}


	/**
	 * Sets PreparedStatement objects with the data of this object.
	 * @param pst
	 * @throws SQLException
	 */
	private void setPreparedValues( PreparedStatement pst ) throws SQLException {
	    if (sdf==null) {
	        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    }
        pst.setLong( 1, cottage.getId() );
        pst.setInt( 2, no_of_games );
        pst.setInt( 3, users_in_game );
        pst.setInt( 4, users_total );        
        pst.setObject( 5, sdf.format(time) );
	}
	
	
    /**
	 * Set the time that the situation was logged
	 */
	public void setTime(Date time)
	{	this.time = time;		
	}

	/**
	 * Set the total number of users that are in the logged situation
	 */
	public void setTotalUsers(int users_total)
	{	this.users_total = users_total;
	}

	/**
	 * Set the total number of users playing games in the logged situation
	 */
	public void setUsersPlaying(int users_in_game)
	{	this.users_in_game = users_in_game;	
	}
	
	/**
	 * Updating a situation is not implemented; only logs an error
	 */
	public void update( Connection conn ) throws DatabaseException {
        Log.error("SQLSituation:update not implemented.");
	}
}
