/*
 * Starts the example application with Fox on a freshly found port, then sends Fox request frames
 * to ~/http/proxy and checks what the routes answer. The H- headers on each frame carry the HTTP
 * method and path. Each exchange yields two frames: a report with status 100, then the answer,
 * which holds the HTTP status in statusCode, the body, and the response headers with an H- prefix.
 */
package cn.com.torlario.fox.adapter.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.torlario.fox.server.FoxClient;
import cn.com.torlario.fox.server.Message;
import cn.com.torlario.fox.server.Settings;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Fox requests to http/proxy answered by the example application's own routes, in-process.
 */
class FoxProxyTest {
	static int foxPort;
	static ConfigurableApplicationContext application;

	@BeforeAll
	static void start() throws Exception {
		// Binding port 0 lets the system pick a free port, and the socket is closed at once so Fox
		// can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			foxPort = free.getLocalPort();
		}
		// The port goes into the shared Settings before the context is run; server.port=0 puts the
		// HTTP listener on some other free port.
		Settings.getInstance().setPort(foxPort);
		application = SpringApplication.run(ExampleApplication.class, "--server.port=0");
	}

	@AfterAll
	static void stop() {
		application.close();
	}

	/**
	 * Puts src and type ahead of the caller's headers, and type binary/array asks for the body as
	 * bytes. The method reads and checks the 100 report, then returns the second frame, which is
	 * the answer.
	 */
	static Message proxy(FoxClient client, String id, String body, String... headers) throws Exception {
		String[] all = new String[headers.length + 2];
		all[0] = "src:" + client.address() + "/client";
		all[1] = "type:binary/array";
		System.arraycopy(headers, 0, all, 2, headers.length);
		client.request("request", "~/http/proxy", id, body, all);
		Message report = client.read();
		assertEquals("100", report.getHeader("statusCode"));
		return client.read();
	}

	@Test
	void getAndPostAreAnsweredByTheRoutes() throws Exception {
		try (FoxClient client = new FoxClient(foxPort)) {
			Message answer = proxy(client, "1", "", "H-Method:GET", "H-Path:/hello");
			assertEquals("200", answer.getHeader("statusCode"));
			assertEquals("binary/array", answer.getHeader("type"));
			assertEquals("hello", FoxClient.text(answer));
			// The route copies the client id attribute into X-Client, and it comes back equal to
			// this client's address.
			assertEquals(client.address(), answer.getHeader("H-X-Client"));
			assertTrue(answer.getHeader("H-Content-Type").startsWith("text/plain"));
			assertNull(answer.getHeader("Content-Type"));

			// A path without its leading slash still reaches /echo, and the non-ASCII body
			// survives the UTF-8 round trip.
			answer = proxy(client, "2", "echo 中文", "H-Method:POST", "H-Path:echo", "H-Content-Type:text/plain;charset=UTF-8");
			assertEquals("200", answer.getHeader("statusCode"));
			assertEquals("echo 中文", FoxClient.text(answer));
		}
	}

	@Test
	void missingRoutesEmptyAnswersAndBadRequestsGiveErrors() throws Exception {
		try (FoxClient client = new FoxClient(foxPort)) {
			assertEquals("404", proxy(client, "3", "", "H-Method:GET", "H-Path:/nothing").getHeader("statusCode"));
			Message empty = proxy(client, "4", "", "H-Method:GET", "H-Path:/empty");
			assertEquals("204", empty.getHeader("statusCode"));
			assertNull(empty.getData());
			Message missing = proxy(client, "6", "", "H-Method:GET", "H-Path:/missing");
			// A route that itself answers not found arrives as 400 with "not find route", unlike
			// an unmatched path, which gives 404.
			assertEquals("400", missing.getHeader("statusCode"));
			assertEquals("not find route", FoxClient.text(missing));
			// Without H-Method the request fails with 500.
			assertEquals("500", proxy(client, "5", "", "H-Path:/hello").getHeader("statusCode"));
		}
	}
}
