package com.quataro.storage;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Generic interface for fetching data from the data store.
 * Specifies the methods required to retrieve, store,
 * etc. FUSE-applicable data. Nothing else.
 */
public interface FUSEDatabase extends Remote {

	/** Stores a new instance of an object in the database.
	 *  @return The object inserted, now with the required database parameters filled.
	 */
	public FUSEDataObject insert(FUSEDataObject o) throws DatabaseException, RemoteException;	
	
	/** Updates an instance of an object in the database.
	 *  @return The object updated, now with the required database parameters filled.
	 */
	public FUSEDataObject update(FUSEDataObject o) throws DatabaseException, RemoteException;	
	
	/** Deletes an instance of an object in the database. */
	public void delete(FUSEDataObject o) throws DatabaseException, RemoteException;	
	
	/** 
	 * Makes a query to the database, as defined in the query object.
	 * Returns a Vector of the results. Should return an empty Vector
	 * if there were no results, or null if the query could
	 * not be processed.
	 */
	public Vector query(ObjectQueryBean q) throws DatabaseException, RemoteException;
	
	/** 
	 * Makes a query to the database, as defined in the query object.
	 * Returns the results. Should return an empty collection
	 * if there were no results, or null if the query could
	 * not be processed.
	 */
	public Object querySummary(SummaryQueryBean q) throws DatabaseException, RemoteException;

	/**
	 * Factory method for creating data objects for the correct data store.
	 * The requested data type is assumed, and the class should be the interface 
	 * name (e.g. FUSEUser). You talk SQL - you get SQL out; remote
	 * instances talk fully featured interface classes.
	 */
	public FUSEDataObject createNew(String className) throws ClassNotFoundException, RemoteException;
}
