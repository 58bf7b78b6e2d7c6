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

    static Class loadClass(String className) {
        try {
            Class theClass  = Class.forName( className );
            return theClass;
        }
        catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

    /**
     * Cache for the connection class and its constructor, loaded on
     * first use from the properties.
     */
    private static Class connectionClass = null;
    private static Constructor connectionClassConstructor = null;
    
    static Class connectionManagerClass;

    public FUSELightConnectionFactory()
    {
    }


     public FUSEClientConnection createNewConnection(FUSEConnectionManager connectionManager)
     {
       try {
           if (connectionClassConstructor == null) { // set last, so a second thread never sees it half loaded
               String cl = FUSEEnvironment.getProperty(CLASS_PROPERTY, "com.quataro.projects.fuse_light.net.FUSELightConnection");
               connectionClass = Class.forName( cl );
               if (connectionManagerClass == null)
                   connectionManagerClass = loadClass(
                           "com.quataro.net.FUSEConnectionManager");
               connectionClassConstructor = connectionClass.getConstructor(
                       new Class[]{ connectionManagerClass } );
           }
           return (FUSEClientConnection)connectionClassConstructor.newInstance(
                   new Object[] {connectionManager} );
       } catch (Exception e) {
         Log.error("Error in construction connections!");
         Log.error(e);
         return null;
       }
     }

}
