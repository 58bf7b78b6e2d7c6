/*
 * Starts a second server with example-test.properties on port 50180 and checks over a socket that
 * QUERYSQL returns result rows. The hobby row is inserted first, so the expected result exists on
 * every run.
 */
package com.quataro.projects.fuse_light.examples;

import com.quataro.FUSEEnvironment;
import com.quataro.TestClient;
import com.quataro.projects.fuse_light.FUSELight;
import org.junit.jupiter.api.Test;

import java.sql.Connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The server with connection.class set to ExampleConnection.
 */
class ExampleConnectionTest {

	@Test
	void querySqlAnswersTheRows() throws Exception
	{
		try(Connection con = TestClient.database())
		{
			con.createStatement().executeUpdate("INSERT IGNORE INTO par_type (name) VALUES ('hobby')");
		}
		FUSEEnvironment.init("src/test/resources/example-test.properties");
		new FUSELight();
		try(TestClient c = new TestClient(50180).handshake())
		{
			c.send("QUERYSQL DELETE FROM par_type WHERE name='hobby'"); // a query only reads
			c.send("QUERYSQL SELECT name, 2*3 FROM par_type WHERE name='hobby'");
			// The row is not deleted, and each value ends with a tab and each row with a carriage
			// return, so "hobby" and 2*3 give "hobby\t6\t\r".
			assertEquals("#SQLQUERY_RESULTS\rhobby\t6\t\r\r##", c.reply());
		}
	}
}
