/*
 * Starts a controller with a four-second idle timeout and opens two clients. One sends heartbeat
 * byte 0 every second and must get byte 1 back each time. The other stays silent and must be
 * closed by the server.
 */
package cn.com.torlario.fox.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/**
 * A connection idle past autoDisconnectTimeout is closed; one that sends heartbeats stays.
 */
class IdleDisconnectTest {

	@Test
	void idleConnectionIsClosedHeartbeatKeepsOneOpen() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		CommController controller = CommController.getInstance();
		controller.getSettings().setPort(port);
		controller.getSettings().setAutoDisconnectTimeout(4000); // idle checked every second
		controller.start();
		try (FoxClient idle = new FoxClient(port); FoxClient alive = new FoxClient(port)) {
			long start = System.currentTimeMillis();
			// Six one-second rounds keep the test running past the timeout, so the silent client
			// has been idle long enough to be dropped.
			for (int i = 0; i < 6; i++) {
				Thread.sleep(1000);
				alive.sendFrame(new byte[] { 0 });
				assertArrayEquals(new byte[] { 1 }, alive.readFrame());
			}
			assertTrue(idle.closedByServer());
			assertTrue(System.currentTimeMillis() - start > 4000);
		} finally {
			controller.stop();
		}
	}
}
