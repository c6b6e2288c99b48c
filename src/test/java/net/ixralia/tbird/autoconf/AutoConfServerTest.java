package net.ixralia.tbird.autoconf;

import static org.junit.Assert.assertEquals;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

public class AutoConfServerTest {
	private static final Path DIR = Path.of("/etc/bm/tbird-autoconf");

	@BeforeClass
	public static void startServer() throws Exception {
		Files.createDirectories(DIR.resolve("xpis"));
		// Must match the port used in call().
		Files.writeString(DIR.resolve("config.properties"), "port=9191\n");
		for (String name : new String[] { "default.resp.xml", "autoconfig.json", "thunderbird-autoconf.exe", "xpis/a.xpi", "xpis/b-1.xpi" }) {
			Files.writeString(DIR.resolve(name), "content of " + name);
		}
		new Application().start(null);
		// the verticle is deployed before its server listens
		for (int i = 0; i < 50; i++) {
			try {
				// Any response, even a 404, shows the server is listening; waits at most about 50
				// × 100 ms = 5 s.
				call("GET", "/").getResponseCode();
				return;
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
	}

	private static HttpURLConnection call(String method, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:9191" + path).openConnection();
		c.setRequestMethod(method);
		return c;
	}

	private static void assertServes(String path, String name) throws Exception {
		HttpURLConnection c = call("GET", path);
		assertEquals(200, c.getResponseCode());
		assertEquals("content of " + name, new String(c.getInputStream().readAllBytes()));
	}

	@Test
	public void servesMailConfig() throws Exception {
		// The query string is not part of the path, so it does not affect routing.
		assertServes("/mail/config-v1.1.xml?emailaddress=me%40example.com", "default.resp.xml");
	}

	@Test
	public void servesSettings() throws Exception {
		assertServes("/autoconfig", "autoconfig.json");
	}

	@Test
	public void servesXpis() throws Exception {
		assertServes("/xpis/a.xpi", "xpis/a.xpi");
		assertServes("/xpis/b-1.xpi", "xpis/b-1.xpi");
		assertEquals(404, call("GET", "/xpis/c.xpi").getResponseCode());
	}

	@Test
	public void servesInstaller() throws Exception {
		assertServes("/installer", "thunderbird-autoconf.exe");
	}

	@Test
	public void answers404ToAnythingElse() throws Exception {
		// An encoded slash must not let a request leave the xpis directory.
		assertEquals(404, call("GET", "/xpis/..%2Fautoconfig.json").getResponseCode());
		assertEquals(404, call("GET", "/mail").getResponseCode());
		// Only GET is routed, so other methods get 404.
		assertEquals(404, call("POST", "/autoconfig").getResponseCode());
	}

}
