package com.quataro;

import com.quataro.security.VerySimpleSecretKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.io.FileInputStream;

/**
 * A socket client for the tests: sends length-prefixed frames and reads the
 * server's frames, which end with "##" (or with a NUL in the XML world).
 */
public class TestClient implements AutoCloseable {

	public final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private final char end;

	public TestClient(int port, char end) throws IOException
	{
		Socket s = null;
		for(int i=0;s==null;i++)
		{
			try
			{
				s = new Socket("127.0.0.1", port);
			}
			catch(IOException e)
			{
				if(i==50)
					throw e;
				try { Thread.sleep(100); } catch(InterruptedException ie) {} // the listener is starting
			}
		}
		socket = s;
		socket.setSoTimeout(15000);
		in = socket.getInputStream();
		out = socket.getOutputStream();
		this.end = end;
	}

	public TestClient(int port) throws IOException
	{
		this(port, '#');
	}

	/** Sends one message with its 4-character length header. */
	public void send(String message) throws IOException
	{
		out.write((String.format("%4d", message.length())+message).getBytes("ISO-8859-1"));
		out.flush();
	}

	public void sendRaw(String text) throws IOException
	{
		out.write(text.getBytes("ISO-8859-1"));
		out.flush();
	}

	/** Reads the next frame, or null when the server closed the socket. */
	public String read() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		while(true)
		{
			int c = in.read();
			if(c==-1)
				return sb.length()==0 ? null : sb.toString();
			if(end==0 && c==0)
				return sb.toString();
			sb.append((char)c);
			if(end=='#' && sb.length()>2 && sb.toString().endsWith("##"))
				return sb.toString();
		}
	}

	/** Reads frames until one starts with the prefix, skipping the others (STATUS, say). */
	public String expect(String prefix) throws IOException
	{
		String frame;
		while((frame = read())!=null)
		{
			if(frame.startsWith(prefix))
				return frame;
		}
		throw new IOException("closed before "+prefix);
	}

	/** Reads the next frame that is not a STATUS broadcast. */
	public String reply() throws IOException
	{
		String frame;
		do
		{
			frame = read();
		}
		while(frame!=null && frame.startsWith("#STATUS"));
		return frame;
	}

	/** Answers the secret key and passes the version check. */
	public TestClient handshake() throws IOException
	{
		String key = expect("#SECRET_KEY\r");
		key = key.substring("#SECRET_KEY\r".length(), key.length()-3);
		send("VERSIONCHECK 1.0");
		send("KEYENCRYPTED "+new VerySimpleSecretKey().decodeKey(key));
		return this;
	}

	public void close() throws IOException
	{
		socket.close();
	}

	/** A JDBC connection to the database that db.properties names. */
	public static Connection database() throws Exception
	{
		Properties p = new Properties();
		p.load(new FileInputStream("db.properties"));
		return DriverManager.getConnection(p.getProperty("db.url"), p.getProperty("db.user"), p.getProperty("db.password"));
	}
}
