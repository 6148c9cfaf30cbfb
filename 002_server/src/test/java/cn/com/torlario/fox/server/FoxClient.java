package cn.com.torlario.fox.server;

import cn.com.torlario.fox.server.filter.MessageParserFilter;
import cn.com.torlario.fox.server.utils.ByteUtil;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Raw TCP test client on 127.0.0.1: writes the wire format by hand, reads frames.
 */
public class FoxClient implements Closeable {
	public final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	/** The connection metadata frame, the first frame the server sends. */
	public final Map<String, String> metadata;
	private final MessageParserFilter parser = new MessageParserFilter();

	/**
	 * The server's first frame is the metadata, so it is read before anything else.
	 */
	public FoxClient(int port) throws IOException {
		socket = new Socket("127.0.0.1", port);
		// A 10 s read timeout makes a missing frame fail the test instead of hanging it.
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
		metadata = ByteUtil.bytes2Map(readFrame());
		parser.init(null);
	}

	/** This client's address as the server names it. */
	public String address() {
		return metadata.get("fromAddress");
	}

	/**
	 * A frame is a 4-byte big-endian length followed by the payload. A one-byte payload of 0 is a
	 * heartbeat, answered with 1.
	 */
	public void sendFrame(byte[] payload) throws IOException {
		out.writeInt(payload.length);
		out.write(payload);
		out.flush();
	}

	/** @return the next frame, or null when the server closed the connection */
	public byte[] readFrame() throws IOException {
		try {
			byte[] frame = new byte[in.readInt()];
			in.readFully(frame);
			return frame;
		} catch (EOFException e) {
			// EOF while reading the length means the server closed the connection in an orderly
			// way.
			return null;
		}
	}

	/** @return true once the server has closed this connection (it closes with a reset) */
	public boolean closedByServer() throws IOException {
		try {
			return readFrame() == null;
		} catch (java.net.SocketException e) {
			return true;
		}
	}

	/** Sends a request-form message; headers are "key:value", type defaults to text/utf8. */
	public void request(String msgType, String des, String id, String body, String... headers) throws IOException {
		// Header lines end in CRLF; the first line names the form and version 3.0.
		StringBuilder sb = new StringBuilder("request 3.0\r\nmsgType:" + msgType + "\r\ndes:" + des + "\r\n");
		if (id != null) sb.append("id:").append(id).append("\r\n");
		boolean typed = false;
		for (String header : headers) {
			sb.append(header).append("\r\n");
			// A type header from the caller replaces the text/utf8 default.
			typed |= header.startsWith("type:");
		}
		if (!typed) sb.append("type:text/utf8\r\n");
		send(sb, body);
	}

	public void respond(String statusCode, String des, String id, String body) throws IOException {
		send(new StringBuilder("response " + statusCode + " 3.0\r\ndes:" + des + "\r\nid:" + id + "\r\ntype:text/utf8\r\n"), body);
	}

	private void send(StringBuilder sb, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		// length counts UTF-8 bytes, not characters: "你好" gives length:6. The empty line ends the
		// header.
		sb.append("length:").append(data.length).append("\r\n\r\n");
		byte[] header = sb.toString().getBytes(StandardCharsets.UTF_8);
		byte[] payload = new byte[header.length + data.length];
		System.arraycopy(header, 0, payload, 0, header.length);
		System.arraycopy(data, 0, payload, header.length, data.length);
		sendFrame(payload);
	}

	/** Reads the next frame as a message (status line in header statusCode, body unzipped). */
	public Message read() throws Exception {
		byte[] frame = readFrame();
		// Null once the server has closed the connection.
		return frame == null ? null : parser.decodeMessage(frame);
	}

	/** Body of a message as text, whatever its content type. */
	public static String text(Message message) {
		Object data = message.getData();
		// binary/array bodies decode to byte[], text types to String.
		return data instanceof byte[] ? new String((byte[]) data, StandardCharsets.UTF_8) : (String) data;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
