/*
 * Starts one FUSE-Light server on port 50179 for the whole class and drives it through TestClient
 * sockets, then checks its effects in the database over JDBC. The helpers register users, log them
 * in and poll for work that the server does after replying. All tests share that server, so tests
 * that count connections first wait until the earlier tests' sockets are gone. Database rows
 * outlive the run, so most user names get a unique suffix.
 */
package com.quataro.projects.fuse_light;

import com.quataro.FUSEEnvironment;
import com.quataro.TestClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The FUSE-Light server, started as FUSELight.main starts it, through real sockets and MariaDB.
 */
class FUSELightTest {

	static final int PORT = 50179;
	static FUSELight server;

	@BeforeAll
	static void start() throws Exception
	{
		// The environment must be loaded before FUSELight is constructed, so that the server reads
		// the test properties.
		FUSEEnvironment.init("src/test/resources/fuse-test.properties");
		server = new FUSELight();
	}

	static String unique(String prefix)
	{
		// Rows stay in the database between runs, so a nanoTime suffix keeps each name new, such
		// as "reg" followed by the current nanosecond count.
		return prefix+System.nanoTime();
	}

	static TestClient client() throws Exception
	{
		return new TestClient(PORT).handshake();
	}

	static void register(String name) throws Exception
	{
		try(TestClient c = client())
		{
			// Fields of a REGISTER message are separated by carriage returns; login passes the
			// password "pw" set here.
			c.send("REGISTER name="+name+"\rpassword=pw\remail="+name+"@example.org");
			assertEquals("# OK ##", c.reply());
		}
	}

	static TestClient login(String name) throws Exception
	{
		TestClient c = client();
		c.send("LOGIN "+name+" pw");
		assertEquals("# OK ##", c.reply());
		return c;
	}

	static String queryOne(String sql, String arg) throws Exception
	{
		try(Connection con = TestClient.database(); PreparedStatement ps = con.prepareStatement(sql))
		{
			ps.setString(1, arg);
			ResultSet rs = ps.executeQuery();
			// Gives the first column of the first row, or null when no row matches.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Waits up to 15 s for what the server does after its reply. */
	static void waitUntil(Callable<Boolean> done) throws Exception
	{
		// At most 150 polls of 100 ms, about 15 s; it returns silently on timeout, so each caller
		// asserts afterwards.
		for(int i=0;i<150 && !done.call();i++)
			Thread.sleep(100);
	}

	static void waitForNoConnections() throws Exception
	{
		waitUntil(() -> server.fcm.getNumOfActiveConnections()==0);
		assertEquals(0, server.fcm.getNumOfActiveConnections());
	}

	@Test
	void keyHandshakeAndVersionCheck() throws Exception
	{
		try(TestClient c = new TestClient(PORT))
		{
			c.expect("#SECRET_KEY\r");
			c.send("VERSIONCHECK 2.0");
			assertEquals("# ERROR Version not correct. Allowed=0.9,1.0 ##", c.reply());
		}
		try(TestClient c = new TestClient(PORT))
		{
			c.expect("#SECRET_KEY\r");
			c.send("VERSIONCHECK 1.0");
			c.send("KEYENCRYPTED 12345");
			assertEquals("# ERROR Key encryption failed! ##", c.reply());
			// the next frame after the die time drops the connection
			Thread.sleep(1300);
			c.send("FOO");
			// reply returns null once the server has closed the socket.
			assertNull(c.reply());
		}
		try(TestClient c = client())
		{
			c.send("FOO");
			assertEquals("# ERROR Could not understand! Command was=FOO ##", c.reply());
			// "   3" is the four-character length header and "BA" the first two body bytes; the
			// "R" arrives 300 ms later, so the server has to join both segments into the command
			// BAR.
			c.sendRaw("   3BA"); // a frame in two segments
			Thread.sleep(300);
			c.sendRaw("R");
			assertEquals("# ERROR Could not understand! Command was=BAR ##", c.reply());
		}
	}

	@Test
	void registerStoresUserAndParams() throws Exception
	{
		try(Connection con = TestClient.database())
		{
			// INSERT IGNORE leaves an existing row alone, so every run can ensure that the hobby
			// parameter type exists.
			con.createStatement().executeUpdate("INSERT IGNORE INTO par_type (name) VALUES ('hobby')");
		}
		String name = unique("reg");
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Everything printed to stdout is captured, so the test can check afterwards that the
		// password never appears in it.
		System.setOut(new PrintStream(printed, true));
		try(TestClient c = client())
		{
			c.send("REGISTER name="+name+"\rpassword=regsecret\remail=a@b.c\rhobby=chess");
			assertEquals("# OK ##", c.reply());
			c.send("REGISTER name="+name+"\rpassword=other");
			assertEquals("# ERROR user already exists ##", c.reply());
		}
		finally
		{
			// Restored in finally, so a failed assertion does not leave stdout redirected for the
			// later tests.
			System.setOut(stdout);
		}
		assertFalse(printed.toString().contains("regsecret"));
		assertEquals("a@b.c", queryOne("SELECT email FROM fuse_user WHERE loginname=?", name));
		assertEquals("chess", queryOne("SELECT value FROM user_params, fuse_user, par_type WHERE user_id=fuse_user.id"
				+" AND par_type_id=par_type.id AND par_type.name='hobby' AND loginname=?", name));
	}

	@Test
	void loginWritesAccessLogAndRow() throws Exception
	{
		String name = unique("login");
		register(name);
		try(TestClient c = client())
		{
			c.send("LOGIN "+name+" wrong");
			assertEquals("# ERROR login incorrect ##", c.reply());
		}
		login(name).close();
		// the log line is written just after the OK
		Path log = Path.of("target/test-access.log");
		// The access log entry is matched by tab, user name, tab and the client's address.
		Callable<Boolean> logged = () -> Files.exists(log) && Files.readString(log).contains("\t"+name+"\t127.0.0.1");
		waitUntil(logged);
		assertTrue(logged.call());
		String sql = "SELECT COUNT(*) FROM access, fuse_user WHERE user_id=fuse_user.id AND logout_time IS NOT NULL AND loginname=?";
		// COUNT always yields a row, so queryOne never returns null here; the row gets its logout
		// time only after the socket has closed.
		waitUntil(() -> !queryOne(sql, name).equals("0"));
		assertEquals("1", queryOne(sql, name));
	}

	@Test
	void infoRetrieveAndUpdate() throws Exception
	{
		String name = unique("info");
		register(name);
		try(TestClient c = client())
		{
			c.send("UPDATE name="+name+"\remail=x@y.z");
			// UPDATE is refused on a connection that has not logged in, even though the named user
			// exists.
			assertEquals("# ERROR cannot update user who has not logged in ##", c.reply());
			c.send("INFORETRIEVE "+name+" pw");
			String info = c.reply();
			// INFORETRIEVE echoes the stored fields in order, the password included.
			assertTrue(info.startsWith("#USEROBJECT\rname="+name+"\rpassword=pw\remail="+name+"@example.org\r"), info);
		}
		try(TestClient c = login(name))
		{
			c.send("UPDATE name="+name+"\remail=new@y.z");
			assertEquals("# OK ##", c.reply());
		}
		assertEquals("new@y.z", queryOne("SELECT email FROM fuse_user WHERE loginname=?", name));
	}

	@Test
	void broadcastToAllAndToUsers() throws Exception
	{
		// Starting from no connections leaves places for three logins under the connection limit
		// that the last test exercises.
		waitForNoConnections();
		String a = unique("a"), b = unique("b"), c = unique("c");
		register(a);
		register(b);
		register(c);
		try(TestClient ca = login(a); TestClient cb = login(b); TestClient cc = login(c))
		{
			ca.send("BROADCASTALL /chan/hello all");
			for(TestClient t : new TestClient[] {ca, cb, cc})
				assertEquals("#chan\rhello all\r##", t.reply());
			// Only cb may get the private frame; the BROADCASTALL that follows shows that cc and
			// ca got nothing before it.
			ca.send("BROADCASTTO /"+b+" nobody/priv/secret");
			ca.send("BROADCASTALL /chan/after");
			assertEquals("#priv\rsecret\r##", cb.reply());
			assertEquals("#chan\rafter\r##", cc.reply());
			assertEquals("#chan\rafter\r##", ca.reply());
		}
	}

	@Test
	void userKillDropsAndBans() throws Exception
	{
		waitForNoConnections();
		// "killer" is a fixed name, so it is registered only on the first run and its row is
		// reused afterwards.
		String killer = "killer", target = unique("target");
		if(queryOne("SELECT id FROM fuse_user WHERE loginname=?", killer)==null)
			register(killer);
		register(target);
		try(TestClient k = login(killer); TestClient t = login(target))
		{
			t.send("USERKILL "+killer);
			assertEquals("# ERROR You have not enough privileges ##", t.reply());
			k.send("USERKILL nobody");
			assertEquals("# ERROR User not connected ##", k.reply());
			k.send("USERKILL "+target);
			// The killed user's socket is closed, so its next read gives null.
			assertNull(t.reply());
			try(TestClient banned = new TestClient(PORT))
			{
				assertEquals("# ERROR Banned for now ##", banned.read());
			}
		}
		Thread.sleep(3100); // the ban ends
	}

	@Test
	void clientsThatLeaveFreeTheirPlaces() throws Exception
	{
		waitForNoConnections();
		String name = unique("max");
		register(name);
		String sql = "SELECT COUNT(*) FROM access, fuse_user WHERE user_id=fuse_user.id AND loginname=?";
		for(int round=1;round<=2;round++)
		{
			TestClient[] clients = new TestClient[4];
			for(int i=0;i<4;i++)
				clients[i] = login(name);
			try(TestClient refused = new TestClient(PORT))
			{
				// With four logged-in connections the fifth socket is refused at once.
				assertEquals("# ERROR CONNECTION REFUSED = NO CONNECTIONS AVAILABLE ##", refused.read());
			}
			for(TestClient c : clients)
				c.close();
			waitForNoConnections();
			// Each login adds one access row, so the count is 4 after round 1 and 8 after round 2;
			// round 2 only succeeds if the closed clients freed their places.
			assertEquals(String.valueOf(4*round), queryOne(sql, name));
		}
	}
}
