/*
 * Runs the XML chat server on port 50181 with a copied bot properties file and checks login, chat,
 * movement, logout and the bot's replies through NUL-terminated messages. Test methods run in name
 * order, so the a_, b_, c_ and d_ prefixes fix their order; c_ rewrites the bot file and d_ needs
 * the bot's finished script. The watcher connects in setup and keeps every broadcast in its socket
 * buffer until d_ reads it.
 */
package com.quataro.projects.fuse_light.flash_xml;

import com.quataro.FUSEEnvironment;
import com.quataro.TestClient;
import com.quataro.projects.fuse_light.FUSELight;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The XML chat world (connection.class FlashXMLConnection) and its scriptable bot. The bot goes
 * out at the end of its script, so the script is checked last.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class FlashXMLConnectionTest {

	static final int PORT = 50181;
	/**
	 * The bot reads a copy under target, so the reload test can change the file without touching
	 * the test resources.
	 */
	static final Path BOT = Path.of("target/testbot.properties");
	/** Connected before the bot starts its script: it sees all that the bot does. */
	static TestClient watcher;

	@BeforeAll
	static void start() throws Exception
	{
		// REPLACE_EXISTING resets the copy that an earlier run changed.
		Files.copy(Path.of("src/test/resources/testbot.properties"), BOT, StandardCopyOption.REPLACE_EXISTING);
		FUSEEnvironment.init("src/test/resources/xml-test.properties");
		new FUSELight();
		watcher = client();
	}

	static TestClient client() throws Exception
	{
		// '\0' makes read end a frame at a NUL byte instead of at "##".
		TestClient c = new TestClient(PORT, '\0');
		c.expect("<SECRET_KEY>"); // a broadcast may come first
		return c;
	}

	static void send(TestClient c, String xml) throws Exception
	{
		c.sendRaw(xml+"\0");
	}

	@Test
	void a_usersSeeEachOthersLoginChatMoveAndLogout() throws Exception
	{
		try(TestClient alice = client())
		{
			send(alice, "<LOGIN>alice</LOGIN>");
			// After login the user list arrives, starting with the user itself and then the bot.
			assertTrue(alice.expect("<USER>").startsWith("<USER>alice "));
			assertTrue(alice.expect("<USER>").startsWith("<USER>Testbot "));
			TestClient bob = client();
			send(bob, "<LOGIN>bob</LOGIN>");
			assertTrue(alice.expect("<USER>").startsWith("<USER>bob "));
			assertTrue(bob.expect("<USER>").startsWith("<USER>bob "));
			assertTrue(bob.expect("<USER>").startsWith("<USER>alice "));
			send(bob, "<CHAT>hi alice</CHAT>");
			assertEquals("<CHAT>bob hi alice</CHAT>", alice.expect("<CHAT>bob"));
			send(alice, "<MOVE>alice 10 20</MOVE>");
			// A MOVE reaches the other users as a LOC message with the same name and coordinates.
			assertEquals("<LOC>alice 10 20</LOC>", bob.expect("<LOC>alice"));
			alice.close();
			assertEquals("<LOGOUT>alice</LOGOUT>", bob.expect("<LOGOUT>"));
			bob.close();
		}
	}

	@Test
	void b_botAnswersMatchingChatASecondLater() throws Exception
	{
		try(TestClient c = client())
		{
			send(c, "<LOGIN>carl</LOGIN>");
			send(c, "<CHAT>Ping</CHAT>");
			long sent = System.currentTimeMillis();
			assertEquals("<CHAT>Testbot pong!</CHAT>", c.expect("<CHAT>Testbot pong"));
			// At least 900 ms leaves room for timer slack around the expected one-second delay.
			assertTrue(System.currentTimeMillis()-sent >= 900);
		}
	}

	@Test
	void b_botRunsAScriptAfterAMissingOne() throws Exception
	{
		try(TestClient c = client())
		{
			send(c, "<LOGIN>emil</LOGIN>");
			send(c, "<CHAT>lost</CHAT>");
			Thread.sleep(1000); // its thread ends
			send(c, "<CHAT>wave</CHAT>");
			c.expect("<CHAT>Testbot waves back</CHAT>");
		}
	}

	@Test
	void c_botReloadsItsChangedProperties() throws Exception
	{
		Thread.sleep(1000); // a file time that is surely later
		// The bot's answer text changes, so a later reply shows that the file was read again.
		Files.writeString(BOT, Files.readString(BOT).replace("pong!", "reloaded"));
		Thread.sleep(4000); // a pulse, every 0.5 to 1.5 s
		try(TestClient c = client())
		{
			send(c, "<LOGIN>dora</LOGIN>");
			send(c, "<CHAT>ping</CHAT>");
			assertEquals("<CHAT>Testbot reloaded</CHAT>", c.expect("<CHAT>Testbot reloaded"));
		}
	}

	@Test
	void d_botRunsItsScriptAndGoesOut() throws Exception
	{
		// expect skips every frame since setup that does not match, so these four checks only need
		// the script's messages in this order.
		watcher.expect("<CHAT>Testbot script line</CHAT>");
		watcher.expect("<LOC>Testbot 5 6</LOC>");
		watcher.expect("<CHAT>Testbot Ready?</CHAT>");
		watcher.expect("<LOGOUT>Testbot</LOGOUT>");
		watcher.socket.setSoTimeout(6000); // the script starts once a day, not again at its end
		// No new script line within the 6 s timeout shows that the script did not restart.
		assertThrows(SocketTimeoutException.class, () -> watcher.expect("<CHAT>Testbot script line</CHAT>"));
	}
}
