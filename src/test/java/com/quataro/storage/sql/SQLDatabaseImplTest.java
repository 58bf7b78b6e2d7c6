/*
 * Starts the JDK's rmiregistry and SQLDatabaseImpl as separate processes on a free port, then uses
 * the remote FUSEDatabase through a DatabaseProxy. Setup writes an environment file that both
 * processes load, waits for the registry and then for the binding, and the processes are destroyed
 * after all tests. The tests store, update and delete a user, record and read back a Situation,
 * and drive the JDBC connection pool of this process.
 */
package com.quataro.storage.sql;

import com.quataro.FUSEEnvironment;
import com.quataro.storage.DatabaseException;
import com.quataro.storage.DatabaseProxy;
import com.quataro.storage.FUSEDatabase;
import com.quataro.storage.data_objects.Access;
import com.quataro.storage.data_objects.Cottage;
import com.quataro.storage.data_objects.FUSEUser;
import com.quataro.storage.data_objects.Situation;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The RMI database server, started by SQLDatabaseImpl.main beside the JDK's rmiregistry, used
 * through a DatabaseProxy.
 */
class SQLDatabaseImplTest {

	static FUSEDatabase db;
	static Process registry, server;

	@BeforeAll
	static void start() throws Exception
	{
		int port;
		// Binding port 0 picks a free port; the socket is closed again, so the registry can take
		// that port.
		try(ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		String url = "rmi://127.0.0.1:"+port+"/FUSEDatabase";
		// the environment of the server, and of FUSEUser's queries in this process
		Path env = Path.of("target/rmi-test.properties").toAbsolutePath();
		// db.properties is given as an absolute path because the server process runs with target
		// as its working directory.
		Files.writeString(env, "database.rmi_url="+url+"\ndb.properties="+Path.of("db.properties").toAbsolutePath()+"\n");
		FUSEEnvironment.init(env.toString());
		String bin = System.getProperty("java.home")+"/bin/";
		ProcessBuilder pb = new ProcessBuilder(bin+"rmiregistry", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File("target/rmi-registry.log"));
		// rmiregistry loads the classes of the objects bound in it from its CLASSPATH.
		pb.environment().put("CLASSPATH", "target/classes");
		registry = pb.start();
		// SQLDatabaseImpl.main binds once, so the registry must be up first
		for(int i=0;i<100 && !listening(port);i++)
			Thread.sleep(200);
		// The hostname property makes the exported stub point to 127.0.0.1.
		server = new ProcessBuilder(bin+"java", "-Djava.rmi.server.hostname=127.0.0.1", "-cp", System.getProperty("java.class.path"),
				"com.quataro.storage.sql.SQLDatabaseImpl", url, env.toString())
				.directory(new File("target")) // it reads the db.properties that the environment names
				.redirectErrorStream(true).redirectOutput(new File("target/rmi-server.log")).start();
		DatabaseProxy proxy = new DatabaseProxy(url);
		// getDatabase yields null until the server has bound its name, so this retries for up to
		// 100 × 200 ms, about 20 s.
		for(int i=0;i<100 && (db = proxy.getDatabase())==null;i++)
			Thread.sleep(200);
		assertNotNull(db);
	}

	static boolean listening(int port)
	{
		try
		{
			// list only succeeds once a registry answers on that port.
			LocateRegistry.getRegistry("127.0.0.1", port).list();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	@AfterAll
	static void stop()
	{
		server.destroy();
		registry.destroy();
	}

	@Test
	void userStoredFoundUpdatedAndDeletedOverRmi() throws Exception
	{
		String name = "rmi"+System.nanoTime();
		FUSEUser user = (FUSEUser)db.createNew("FUSEUser");
		user.setName(name);
		user.setPassword("pw");
		user.setEmail("old@example.org");
		db.insert(user);

		// The lookup runs in this process, using the environment loaded in setup.
		FUSEUser found = user.getUserWithName(name);
		assertEquals("old@example.org", found.getEmail());
		assertEquals(name, user.getUserById(found.getId()).getName());
		assertTrue(found.toFusePString().startsWith("name="+name+"\rpassword=pw\r"));
		assertFalse(found.isMale() || found.isFemale()); // no sex stored

		Access access = (Access)db.createNew("Access"); // still logged in: no logout time
		access.setUser(found);
		access.setTime(new Date());
		db.insert(access);

		found.setEmail("new@example.org");
		db.update(found);
		assertEquals("new@example.org", user.getUserWithName(name).getEmail());

		db.delete(found);
		assertNull(user.getUserWithName(name));
	}

	@Test
	void connectionPoolRecoversFreesAndReplaces() throws Exception
	{
		// The test sits in the same package, so it can change the pool's url and read its limits
		// directly.
		DatabaseConnectionManager m = DatabaseConnectionManager.getInstance();
		String url = m.url;
		m.url = "jdbc:mariadb://127.0.0.1:1/fuse"; // the database can't be reached for a while
		// Nothing listens on port 1, so each attempt returns null; the loop below still fills the
		// pool to maxConnections, so failed attempts do not use up places.
		for(int i=0;i<m.maxConnections;i++)
			assertNull(m.getConnection());
		m.url = url;
		Vector held = new Vector();
		// With every allowed connection created and held, the next getConnection has to wait for a
		// free one.
		while(m.createdConnections<m.maxConnections)
			held.add(m.getConnection());
		Connection freed = (Connection)held.remove(0);
		new Thread(() -> {
			try { Thread.sleep(500); } catch(InterruptedException e) {}
			m.freeConnection(freed);
		}).start();
		// getConnection blocks until the thread frees its connection after 500 ms, and receives
		// that same object.
		assertSame(freed, m.getConnection()); // a waiter takes the one freed
		freed.close();
		// A closed connection given back to the pool is replaced by an open one on the next
		// request.
		m.freeConnection(freed);
		Connection replacement = m.getConnection(); // a closed one is replaced
		assertFalse(replacement.isClosed());
		held.add(replacement);
		for(Object c : held)
			((Connection)c).close();
	}

	/** Reads the number of users of the situations logged for one cottage. */
	static class UsersOfCottage implements SQLSummaryQueryBean {
		long cottageId;

		public Object execute(Connection con) throws DatabaseException
		{
			try(PreparedStatement ps = con.prepareStatement(
					"SELECT no_of_games, users_in_game, users_total FROM situation WHERE cottage_id=?"))
			{
				ps.setLong(1, cottageId);
				ResultSet rs = ps.executeQuery();
				// One row gives "games users_in_game users_total"; no row gives null.
				return rs.next() ? rs.getInt(1)+" "+rs.getInt(2)+" "+rs.getInt(3) : null;
			}
			catch(SQLException e)
			{
				// Only the SQLException's message is carried into the DatabaseException.
				throw new DatabaseException(e.getMessage());
			}
		}
	}

	@Test
	void situationRecordedAndReadBack() throws Exception
	{
		UsersOfCottage query = new UsersOfCottage();
		// The remainder of nanoTime divided by 10^9 gives an id of at most nine digits that
		// differs from run to run.
		query.cottageId = System.nanoTime()%1000000000;
		Situation situation = (Situation)db.createNew("Situation");
		situation.setCottage(new Cottage(query.cottageId));
		situation.setActiveGameCount(2);
		situation.setUsersPlaying(3);
		situation.setTotalUsers(5);
		situation.setTime(new Date());
		db.insert(situation);
		// The setters are expected to reach no_of_games, users_in_game and users_total, so 2, 3
		// and 5 read back as "2 3 5".
		assertEquals("2 3 5", db.querySummary(query));
	}
}
