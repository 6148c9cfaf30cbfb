/*
 * Starts one controller for the whole class on a free port, with a proxy address it treats as
 * itself. It registers three http services: proxy answers ok, note queues the body it gets, and
 * fail throws. Each test opens raw clients and checks one behaviour: metadata, heartbeats, local
 * routing, errors, relaying, broadcast, server-initiated requests with callbacks, or connection
 * state events. Results of asynchronous work arrive through the static queues notified and events.
 */
package cn.com.torlario.fox.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.torlario.fox.server.constant.ConnectionState;
import cn.com.torlario.fox.server.constant.ContentType;
import cn.com.torlario.fox.server.constant.MessageType;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Connections, requests, routing, callbacks and stop through one running CommController (this JVM's only one).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJobsTest {
	static final String PROXY_ADDRESS = "198.51.100.7:9100"; // a label this server is known by, never dialled
	static int port;
	static CommController controller = CommController.getInstance();
	/**
	 * Bodies seen by the note service.
	 */
	static BlockingQueue<String> notified = new LinkedBlockingQueue<>();
	/**
	 * One line per callback call, written by RecordingCallback.
	 */
	static BlockingQueue<String> events = new LinkedBlockingQueue<>();

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		controller.getSettings().setPort(port);
		// Makes PROXY_ADDRESS a name of this server, so a des that uses it is delivered here.
		controller.getSettings().setProxyAddress(List.of(PROXY_ADDRESS));
		controller.start();
		// as Main does
		IMessageHandler http = controller.getMessageHandler("http");
		http.addMessageService("proxy", (source, message, context) -> context.callback("ok", ContentType.String_UTF8));
		http.addMessageService("note", (source, message, context) -> notified.add(FoxClient.text(message)));
		http.addMessageService("fail", (source, message, context) -> {
			throw new IllegalStateException("boom");
		});
	}

	/**
	 * Returns null if nothing arrives within ten seconds, so the assertion that follows fails
	 * instead of hanging.
	 */
	static String poll(BlockingQueue<String> queue) throws InterruptedException {
		return queue.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about five seconds), until the http handler lists count
	 * remote addresses, then asserts the count.
	 */
	static void awaitClients(int count) throws Exception {
		for (int i = 0; i < 100 && controller.getMessageHandler("http").getRemoteAddress().length != count; i++) {
			Thread.sleep(50);
		}
		assertEquals(count, controller.getMessageHandler("http").getRemoteAddress().length);
	}

	/**
	 * The body is matched only by prefix, and the full body becomes the failure message if it does
	 * not match.
	 */
	static void assertAnswer(FoxClient client, String id, String status, String body) throws Exception {
		Message answer = client.read();
		assertEquals(status, answer.getHeader("statusCode"));
		assertEquals(id, answer.getHeader("id"));
		assertTrue(FoxClient.text(answer).startsWith(body), FoxClient.text(answer));
	}

	@Test
	void connectSendsMetadataFirst() throws Exception {
		try (FoxClient client = new FoxClient(port)) {
			// toAddress names the server's port, and fromAddress, which address() returns, names
			// the client's own local port.
			assertTrue(client.metadata.get("toAddress").endsWith(":" + port));
			assertTrue(client.address().endsWith(":" + client.socket.getLocalPort()));
			assertEquals("none", client.metadata.get("securityPolicy"));
		}
	}

	@Test
	void heartbeatIsAnsweredAndTwoIgnored() throws Exception {
		try (FoxClient client = new FoxClient(port)) {
			// Byte 2 gets no answer, so the first frame read back is the byte 1 answering the byte
			// 0 heartbeat.
			client.sendFrame(new byte[] { 2 });
			client.sendFrame(new byte[] { 0 });
			assertArrayEquals(new byte[] { 1 }, client.readFrame());
		}
	}

	@Test
	void requestGetsReportThenAnswerForEveryFormOfThisServer() throws Exception {
		try (FoxClient client = new FoxClient(port)) {
			// Four names for this server: "~", the toAddress from the metadata, the loopback
			// address with the port, and the configured proxy address; each must be handled
			// locally.
			String[] destinations = { "~", client.metadata.get("toAddress"), "127.0.0.1:" + port, PROXY_ADDRESS };
			for (int i = 0; i < destinations.length; i++) {
				client.request("request", destinations[i] + "/http/proxy", "r" + i, "");
				// Each request is first acknowledged by a 100 report reading "connected", then
				// answered by the service.
				assertAnswer(client, "r" + i, "100", "connected");
				assertAnswer(client, "r" + i, "200", "ok");
			}
		}
	}

	@Test
	void notifyRunsTheServiceAndSendsNothingBack() throws Exception {
		try (FoxClient client = new FoxClient(port)) {
			client.request("notify", "~/http/note", null, "note 1");
			assertEquals("note 1", poll(notified));
			// A heartbeat follows the notify, so if the notify had produced an answer, that answer
			// would be read here instead of byte 1.
			client.sendFrame(new byte[] { 0 });
			assertArrayEquals(new byte[] { 1 }, client.readFrame());
		}
	}

	@Test
	void errorsAreAnswered() throws Exception {
		try (FoxClient client = new FoxClient(port)) {
			client.request("request", "~/nomodule/proxy", "e1", "");
			// An unknown module or an unknown service is answered at once with 400, with no 100
			// report.
			assertAnswer(client, "e1", "400", "module[nomodule] not exist");
			client.request("request", "~/http/noservice", "e2", "");
			assertAnswer(client, "e2", "400", "message service[noservice] is not exist");
			client.request("request", "~/http/fail", "e3", "");
			// A service that throws still gets the 100 report first, and its exception message
			// comes back as the 500 body.
			assertAnswer(client, "e3", "100", "connected");
			assertAnswer(client, "e3", "500", "boom");
			client.sendFrame("not a message".getBytes());
			Message undecodable = client.read();
			assertEquals("400", undecodable.getHeader("statusCode"));
			// A frame that cannot be decoded is answered with 400, addressed to the sender's own
			// address.
			assertEquals(client.address(), undecodable.getHeader("des"));
			// an answer addressed to no module is not answered again
			client.respond("400", "~", "e4", "module[null] not exist");
			client.socket.setSoTimeout(1000);
			// Nothing comes back within one second, which shows as the read timing out.
			assertThrows(SocketTimeoutException.class, client::readFrame);
		}
	}

	@Test
	void relayToAnotherClientAndBack() throws Exception {
		try (FoxClient a = new FoxClient(port); FoxClient b = new FoxClient(port)) {
			// a sends to b's address with a src naming a's client path; b answers to that src, and
			// a receives the answer under the same id.
			a.request("request", b.address() + "/http/proxy", "x1", "to b", "src:" + a.address() + "/client");
			Message atB = b.read();
			assertEquals("to b", FoxClient.text(atB));
			assertEquals(a.address() + "/client", atB.getHeader("src"));
			b.respond("200", atB.getHeader("src"), "x1", "from b");
			assertAnswer(a, "x1", "200", "from b");
		}
	}

	@Test
	void broadcastReachesEveryClient() throws Exception {
		try (FoxClient a = new FoxClient(port); FoxClient b = new FoxClient(port)) {
			// Both clients must be registered before the broadcast goes out.
			awaitClients(2);
			// "*" reaches every connected client, sender included, and each copy's des is
			// rewritten to that client's address.
			a.request("notify", "*/http/proxy", null, "all", "src:" + a.address() + "/client");
			for (FoxClient client : new FoxClient[] { a, b }) {
				Message message = client.read();
				assertEquals(client.address() + "/http/proxy", message.getHeader("des"));
				assertEquals("all", FoxClient.text(message));
			}
		}
	}

	@Test
	void serverSendsToClientAndCallbacksSeeTheAnswers() throws Exception {
		try (FoxClient client = new FoxClient(port)) {
			// Sends from the server side: des names the client's address followed by
			// /client/message, and the client's answers are matched back by src and id.
			controller.send(MessageType.Request, client.address(), "hello", new RecordingCallback());
			Message request = client.read();
			assertEquals(client.address() + "/client/message", request.getHeader("des"));
			assertEquals("hello", FoxClient.text(request));
			client.respond("100", request.getHeader("src"), request.getHeader("id"), "working");
			// Status 100 reaches onReport, 200 reaches onMessage and 500 reaches onException.
			assertEquals("report 100 working", poll(events));
			client.respond("200", request.getHeader("src"), request.getHeader("id"), "done");
			assertEquals("message 200 done", poll(events));

			controller.send(MessageType.Request, client.address(), "again", new RecordingCallback());
			request = client.read();
			client.respond("500", request.getHeader("src"), request.getHeader("id"), "failed");
			assertEquals("exception 500 failed", poll(events));

			// A notify sent through the handler carries msgType notify and no id.
			controller.getMessageHandler("http").notify(client.address(), "client", "note", null, "fyi", ContentType.String_UTF8);
			Message notice = client.read();
			assertEquals("notify", notice.getHeader("msgType"));
			assertNull(notice.getHeader("id"));
		}
	}

	@Test
	void connectionStateListenersAndFailedCallbacks() throws Exception {
		BlockingQueue<String> states = new LinkedBlockingQueue<>();
		// only this test's connections: an earlier test's client may still be reported closing
		Set<String> connected = ConcurrentHashMap.newKeySet();
		controller.addConnectionStateListener((state, address, data) -> {
			if (state == ConnectionState.CONNECTED) connected.add(address);
			if (connected.contains(address)) states.add(state + " " + address);
		});
		FoxClient client = new FoxClient(port);
		assertEquals("CONNECTED " + client.address(), poll(states));
		// A normal close is reported as DISCONNECTED.
		client.close();
		assertEquals("DISCONNECTED " + client.address(), poll(states));

		try (FoxClient reset = new FoxClient(port)) {
			assertEquals("CONNECTED " + reset.address(), poll(states));
			controller.send(MessageType.Request, reset.address(), "pending", new RecordingCallback());
			reset.read();
			// Linger zero makes close send a reset; the server reports it as EXCEPTION, and the
			// pending request's callback gets onException with status 400.
			reset.socket.setSoLinger(true, 0);
		}
		assertEquals(ConnectionState.EXCEPTION.name(), poll(states).split(" ")[0]);
		assertTrue(poll(events).startsWith("exception 400"));
	}

	/**
	 * Order MAX_VALUE sorts this after the unannotated tests, so the shared controller is stopped
	 * last.
	 */
	@Test
	@Order(Integer.MAX_VALUE)
	void stopClosesConnectionsAndFreesThePort() throws Exception {
		try (FoxClient client = new FoxClient(port)) {
			controller.stop();
			assertTrue(client.closedByServer());
		}
		// The port may stay busy briefly after stop, so binding is retried every 100 ms and gives
		// up after 51 tries.
		for (int i = 0; ; i++) {
			try (ServerSocket again = new ServerSocket(port)) {
				break;
			} catch (java.net.BindException e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
		// started again, it answers (its thread pool was shut down by stop)
		controller.start();
		// The proxy service is registered again on the restarted controller before the request is
		// sent.
		controller.getMessageHandler("http").addMessageService("proxy", (source, message, context) -> context.callback("ok", ContentType.String_UTF8));
		try (FoxClient client = new FoxClient(port)) {
			client.request("request", "~/http/proxy", "again", "");
			assertAnswer(client, "again", "100", "connected");
			assertAnswer(client, "again", "200", "ok");
		}
		controller.stop();
	}

	/**
	 * Records each callback as "kind status body" in events, so tests can check which callback ran
	 * and with what.
	 */
	static class RecordingCallback implements IMessageCallback {
		@Override
		public void onMessage(String source, String status, Message message) {
			events.add("message " + status + " " + FoxClient.text(message));
		}

		@Override
		public void onException(String source, String status, Message message) {
			events.add("exception " + status + " " + FoxClient.text(message));
		}

		@Override
		public void onReport(String source, String status, Message message) {
			events.add("report " + status + " " + FoxClient.text(message));
		}
	}
}
