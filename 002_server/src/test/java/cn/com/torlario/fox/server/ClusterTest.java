/*
 * Runs one CommController whose cluster list names a fake peer, then sends notify messages through
 * a raw client and checks which ones reach the peer. The peer, run by servePeer on its own thread,
 * sends a length-prefixed metadata frame to each connection. It then decodes each message frame it
 * reads into the received queue, which the test polls with a timeout.
 */
package cn.com.torlario.fox.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.torlario.fox.server.constant.ContentType;
import cn.com.torlario.fox.server.filter.MessageParserFilter;
import cn.com.torlario.fox.server.utils.ByteUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * What this server can't deliver goes to the cluster peer named in clusterAddress
 * (here a peer socket on 127.0.0.1 that sends its metadata frame and records what it gets).
 */
class ClusterTest {
	final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

	/**
	 * Accepts connections until the server socket is closed, and gives each connection its own
	 * thread so that a blocking read on one does not stop further accepts.
	 */
	void servePeer(ServerSocket peer) {
		MessageParserFilter parser = new MessageParserFilter();
		parser.init(null);
		while (true) {
			try {
				Socket socket = peer.accept();
				new Thread(() -> {
					try (socket) {
						DataOutputStream out = new DataOutputStream(socket.getOutputStream());
						// The metadata map goes first, in the same length-prefixed form that
						// FoxClient reads from the server.
						byte[] metadata = ByteUtil.map2Bytes(Map.of("toAddress", "127.0.0.1:" + peer.getLocalPort(), "securityPolicy", "none"));
						out.writeInt(metadata.length);
						out.write(metadata);
						DataInputStream in = new DataInputStream(socket.getInputStream());
						while (true) {
							byte[] frame = new byte[in.readInt()];
							in.readFully(frame);
							// Frames of one byte carry no message, like the heartbeat bytes, so
							// only longer frames are decoded.
							if (frame.length > 1) received.add(parser.decodeMessage(frame));
						}
					} catch (Exception e) {
						// connection over
					}
				}).start();
			} catch (Exception e) {
				// accept throws once the test's try block closes the peer socket, and that ends
				// the loop.
				return;
			}
		}
	}

	@Test
	void forwardsToClusterPeerButNotWhatCameFromTheCluster() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); ServerSocket free = new ServerSocket(0)) {
			new Thread(() -> servePeer(peer)).start();
			String peerAddress = "127.0.0.1:" + peer.getLocalPort();
			CommController controller = CommController.getInstance();
			// Port and cluster address go into the settings before start, and free is closed first
			// so the controller can bind its port.
			controller.getSettings().setPort(free.getLocalPort());
			controller.getSettings().setClusterAddress(List.of(peerAddress));
			free.close();
			controller.start();
			// The service is added after start, through the handler the controller holds for the
			// http module.
			controller.getMessageHandler("http").addMessageService("proxy", (s, m, c) -> c.callback("ok", ContentType.String_UTF8));
			try (FoxClient client = new FoxClient(free.getLocalPort())) {
				String src = "src:" + client.address() + "/client";
				String elsewhere = "127.0.0.1:1/http/proxy"; // not connected here; never dialled
				// A message marked srcType clusterServer must not be passed on again, so the first
				// message the peer receives has to be the second one.
				client.request("notify", elsewhere, null, "from cluster", src, "srcType:clusterServer");
				client.request("notify", elsewhere, null, "forward me", src);
				Message forwarded = received.poll(10, TimeUnit.SECONDS);
				assertEquals("forward me", FoxClient.text(forwarded));
				assertEquals(elsewhere, forwarded.getHeader("des"));
				// The forwarded copy keeps the des it was sent to and is marked clusterServer.
				assertEquals("clusterServer", forwarded.getHeader("srcType"));

				// The "-" destination means every server: the peer gets a copy whose des names the
				// peer itself, marked srcType server.
				client.request("notify", "-/http/proxy", null, "every server", src);
				Message toServers = received.poll(10, TimeUnit.SECONDS);
				assertEquals(peerAddress + "/http/proxy", toServers.getHeader("des"));
				assertEquals("server", toServers.getHeader("srcType"));
			} finally {
				controller.stop();
			}
		}
	}
}
