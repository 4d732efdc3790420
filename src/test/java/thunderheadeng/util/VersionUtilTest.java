/*
 * Checks the status text of VersionUtil's update panel against a local HTTP server that answers
 * /version.json with a fixed Pathfinder version. The server starts once before the tests and stops
 * after them. Each status call builds a panel for a current version, then polls its status label
 * until it has text.
 */
package thunderheadeng.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.swing.JLabel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import common.PathfinderLM;

public class VersionUtilTest {
	private static HttpServer s_server;

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system pick a free loopback port, which the test reads back through
		// getAddress.
		s_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s_server.createContext("/version.json", ex -> {
			byte[] body = "{\"Pathfinder\": \"2020.1.0415\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		s_server.start();
	}

	@AfterClass
	public static void stop() {
		s_server.stop(0);
	}

	private static String status(String current, String url) throws InterruptedException {
		Component p = VersionUtil.buildPanel(PathfinderLM.getInstance(), current, new VersionUtil.URLVersionSource(url, "Pathfinder"));
		JLabel status = find((Container) p);
		// Polls for up to 200 × 50 ms = 10 s until the label shows non-blank text; if none comes,
		// the blank text is returned as it is.
		for (int i = 0; i < 200 && status.getText().trim().isEmpty(); i++)
			Thread.sleep(50);
		return status.getText();
	}

	private static JLabel find(Container c) {
		for (Component k : c.getComponents())
			if ("status".equals(k.getName()))
				return (JLabel) k;
		throw new AssertionError("no status label");
	}

	@Test
	public void reportsNewerUpToDateOrCouldNotCheck() throws Exception {
		String url = "http://127.0.0.1:" + s_server.getAddress().getPort() + "/version.json";
		assertEquals("A newer version is available.", status("2019.3.1204", url));
		assertEquals("You have the latest version.", status("2020.1.0415", url));
		assertEquals("numeric, not textual, order", "You have the latest version.", status("2020.10.1", url));
		// A path the server has no context for, and a port with nothing listening, must both be
		// reported as a failed check.
		assertTrue(status("2019.3.1204", url.replace("version.json", "missing.json")).contains("Could not check for updates"));
		assertTrue(status("2019.3.1204", "http://127.0.0.1:1/version.json").contains("Could not check for updates"));
	}
}
