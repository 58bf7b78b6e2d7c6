/*
 * Creates client connections by reflection. The class is named by the connection.class property
 * and defaults to FUSELightConnection; it must have a public constructor taking a
 * FUSEConnectionManager, which is looked up once and reused for later connections.
 */
package com.quataro.projects.fuse_light.net;

import com.quataro.FUSEEnvironment;
import com.quataro.Log;
import com.quataro.net.FUSEClientConnection;
import com.quataro.net.FUSEConnectionFactory;
import com.quataro.net.FUSEConnectionManager;

import java.lang.reflect.Constructor;

public class FUSELightConnectionFactory extends FUSEConnectionFactory
{

    private static final String CLASS_PROPERTY = "connection.class";

    /**
     * Cache for the connection class and its constructor, loaded on
     * first use from the properties.
     */
    private static Class connectionClass = null;
    private static Constructor connectionClassConstructor = null;

    public FUSELightConnectionFactory()
    {
    }


     public FUSEClientConnection createNewConnection(FUSEConnectionManager connectionManager)
     {
       try {
           if (connectionClassConstructor == null) { // set last, so a second thread never sees it half loaded
               // If Class.forName or getConstructor fails, control goes to the catch and the
               // constructor field stays unset, so each later call retries the lookup.
               String cl = FUSEEnvironment.getProperty(CLASS_PROPERTY, "com.quataro.projects.fuse_light.net.FUSELightConnection");
               connectionClass = Class.forName( cl );
               connectionClassConstructor = connectionClass.getConstructor(
                       new Class[]{ FUSEConnectionManager.class } );
           }
           return (FUSEClientConnection)connectionClassConstructor.newInstance(
                   new Object[] {connectionManager} );
       } catch (Exception e) {
         Log.error("Error in construction connections!");
         Log.error(e);
         // Callers get null rather than an exception when loading or construction fails.
         return null;
       }
     }

}
