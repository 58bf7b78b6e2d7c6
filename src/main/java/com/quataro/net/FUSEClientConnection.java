/*
 * Serves one client socket on its own thread. handleConnection attaches a socket, opens ISO-8859-1
 * streams, refuses banned addresses, starts the thread if needed and sends a generated secret key.
 * run then reads length-prefixed frames and passes each body to handleClientMessage, which
 * subclasses override. processFuseMessage writes replies framed as '#key\rvalue\r##'.
 * releaseConnection closes the socket, records the logout in the access log once, marks the
 * instance dead and removes it from the FUSEConnectionManager, whose timer reads lastMessage to
 * drop idle clients.
 */
package com.quataro.net;

import com.quataro.FUSEEnvironment;
import com.quataro.Log;
import com.quataro.storage.data_objects.Access;
import com.quataro.storage.data_objects.FUSEUser;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Date;

/**
 * A Class to handle client connections.
 *
 */

public class FUSEClientConnection extends Thread {
    //Used to give id's to instances.
    protected static int n = 0; //Instance counter
    /**
     * Taken from the static counter n in the constructor, so instances get 0, 1, 2… in creation
     * order; the same number appears in the thread name.
     */
    protected int id; //Local id
    protected Socket client;

    //Variable containing the secret key generated for the current client.
    protected String myKey;
    //Used to determine if the connection with the client is dead and closing
    //has started.
    protected boolean dead = false;
    //Access log entry holding information used when cleaning up the connection.
    protected  Access accessLogEntry = null;

    protected BufferedReader in;
    protected OutputStreamWriter out;
    protected FUSEConnectionManager fcm;
    /**
     * Set in handleConnection; the manager's timer releases the connection once this is 60000 ms
     * or more in the past. Nothing else in this class updates it.
     */
    protected long lastMessage = 0;
    /**
     * -1 means the client was accepted; otherwise the millisecond time after which run stops the
     * refused connection.
     */
    protected long dieTime = -1;
    protected FUSEUser user = null;
    protected String clientIp = null;
    protected boolean gotOk = true;

    public FUSEClientConnection(FUSEConnectionManager fcm) {
        this.fcm = fcm;
        id = n++;
        setName("FUSEConnection " + id);
    }

    /**
     * Send an error generated message to the client application.
     *
     * @param errCode an int containing the error code.
     * @param error a String containing the error message.
     */
    protected void generateError(int errCode, String error) {
        try {
            // Framed as '# ERROR <message> ##', e.g. '# ERROR Your connection was refused ##'.
            out.write("# ERROR " + error + " ##");
            out.flush();
        } catch (IOException e) {
            Log.error(e);
        }
    }

    protected void generateOk() {
        try {
            out.write("# OK ##");
            out.flush();
        } catch (IOException e) {
            Log.error(e);
        }
    }

    public String getClientIp() {
        return client.getInetAddress().getHostAddress();
    }

    public int getConnectionId() {
        return id;
    }

    protected long getLastConnectionTime() {
        return lastMessage;
    }

    public FUSEUser getUser() {
        return user;
    }

    public String getUserInfoString() {
        return user.toFusePString();
    }

    /**
     * Handles a message received from the client. Does nothing by default.
     *
     * @param message String
     */
    public void handleClientMessage(String message) {
    }

    /**
     * An instance that will stay in the connection pool will be
     * detached from it's active thread in some cases.
     * It then needs a new socket and input/output streams to operate properly.
     *
     * @param client Socket the client to put in the instance.
     */
    void handleConnection(Socket client) {
        Log.status("Handling connection id= " + id);
        this.client = client;
        // ISO-8859-1 maps each byte to exactly one char, so the 4-char header and the l-char body
        // read in run are also byte counts.
        try {
            in = new BufferedReader(new InputStreamReader(
                    this.client.getInputStream(), "8859_1"));
            out = new OutputStreamWriter(this.client.getOutputStream(), "8859_1");
        } catch (IOException e) {
            release();
            Log.error(e);
            return; // released: there is no client left to serve
        }

        // A banned address still gets its streams and thread; it is only sent an error and given a
        // die time.
        if (FUSEEnvironment.getAccessControl().getIpBanned(this.client.
                getInetAddress().getHostAddress())) {
            Log.status("REFUSE address:" + this.client.getInetAddress().
                       getHostAddress());

            generateError( -2000,
                          FUSEEnvironment.getProperty("refuse.error_message",
                    "Your connection was refused"));
            // The refused client gets 1.2 s: run ignores its frames meanwhile and releases it on
            // the first frame read after that time.
            this.dieTime = System.currentTimeMillis() + 1200;
        }

        lastMessage = System.currentTimeMillis();
        // A new instance is started here; a pooled instance whose thread is already alive is
        // parked in wait() in run and is woken by the manager's notify instead.
        if (!isAlive()) {
            start();
        }

        // The key is kept in myKey and sent as the first frame, '#SECRET_KEY\r<key>\r##'.
        myKey = FUSEEnvironment.getSecretKey().generateKey();
        processFuseMessage("SECRET_KEY", myKey);
    }

    /**
     * Causes the FuseClientConnection to send the specified message to the other
     * end, encoded in the way expected by the FUSE protocol.
     *
     * @param key A String to send. '#' will be replaced by '*'. This value must
     * not contain the '\r' characters.
     * @param value A String to send.
     */
    public void processFuseMessage(String key, String value) {
        try {
            // The initial capacity only sizes the buffer; the framing adds five chars ('#', '\r',
            // '\r##') around key and value.
            StringBuffer sb = new StringBuffer(7 + key.length() + value.length());
            // '#' would end a frame early, so it is replaced in both parts; key "A#B" with value
            // "x" goes out as '#A*B\rx\r##'.
            String escapedValue = value.replace('#', '*');
            String escapedKey = key.replace('#', '*');
            sb.append("#");
            sb.append(escapedKey);
            sb.append("\r");
            sb.append(escapedValue);
            sb.append("\r##");
            out.write(sb.toString());
            // Flush buffered output
            out.flush();
        } catch (Exception e) {
            Log.error(e);
        }
    }

    protected boolean projectSpecificCommand(String key, String value) throws
            Exception {
        return false;
    }

    /**
     * Clears the user before teardown, so getUserConnection and broadcastToUsers no longer match
     * this connection.
     */
    public synchronized void release() {
        user = null;
        releaseConnection();
    }

    /**
     * This method closes the connection and removes it from the connection
     * manager.
     */
    protected void releaseConnection() {
        try {
            if (client != null) {
                // Closed on every call, even when already dead, so a thread blocked in read gets
                // an IOException and leaves run.
                client.close();
            }
        } catch (IOException e) {
            Log.error(e);
        }
        // Later calls stop here, so the logout is written and the manager is notified only once.
        if (dead) {
            return;
        }

        try {
            if (accessLogEntry != null) {
                accessLogEntry.setLogoutTime(new Date());
                FUSEEnvironment.getDatabaseProxy().getDatabase().insert(
                        accessLogEntry);
                accessLogEntry = null;
            }
        } catch (Exception e) {
            Log.error(e);
        }

        client = null;
        user = null;
        // Set before the manager removes the instance, so run exits when it wakes from wait() or
        // its read fails.
        dead = true;
        // Wakes the thread if it is parked in wait() in run, so it re-checks dead and ends.
        interrupt();
        fcm.releaseConnection(this);
    }

    /**
     * Reads until buf is full or the stream ends, since a frame may arrive in several
     * segments.
     *
     * @return the number of chars read
     */
    private int readFully(char[] buf) throws IOException {
        int n = 0, r;
        while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
            n += r;
        }
        return n;
    }

    public void run() {
        while (!dead) {
            if (client == null) {
                try {
                    synchronized (this) {
                        // Parked until getConnection's notify or releaseConnection's interrupt;
                        // the InterruptedException is ignored because the loop re-checks dead and
                        // client.
                        wait();
                    }
                } catch (InterruptedException e) {
                }
            } else {
                try {
                    int n;
                    char[] tmp = new char[4];
                    // Each frame begins with a 4-char decimal length header, e.g. '  12' followed
                    // by 12 chars of body.
                    n = readFully(tmp);
                    if (n != 4) {
                        throw new IOException("When reading length header, got:" + n);
                    }
                    int l=0;
                    try {
                    	// '  42' trims to 42; a non-numeric header is dropped and the next 4 chars
                    	// are read as a new header.
                    	l = Integer.parseInt(new String(tmp).trim());
                    } catch (NumberFormatException nfe) {
                    	continue;
                    }
                    if (l < 0) {
                        throw new IOException("Invalid fuse msg length header: " + l);
                    }
                    
                    String s;
                    char[] ms = new char[l];
                    // The length is read first so the body can be read into a buffer of exactly l
                    // chars; a stream that ends before them ends the connection.
                    n = readFully(ms);
                    if (n != l) {
                        throw new IOException("When reading fuse msg content, got:" + n);
                    }
                    s = new String(ms);
                    // While a die time is set, frames are read but not handled, keeping the stream
                    // in step until the time passes.
                    if(dieTime == -1) {
                        handleClientMessage(s);
                    }
                    else {
                        if(System.currentTimeMillis() > dieTime) {
                            release();
                        }
                    }
                    
                } catch (EOFException e) {
                    Log.error("EOF Exception");
                    // Any read failure releases the connection and ends the loop; the one caused by
                    // release closing the socket finds it already dead.
                    release();
                } catch (IOException e) {
                    Log.error(e);
                    release();
                }

            }
        }
    }
}
