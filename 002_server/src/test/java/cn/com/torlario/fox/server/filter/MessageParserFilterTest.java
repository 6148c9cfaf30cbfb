/*
 * Checks the wire form that encodeMessage writes and decodeMessage reads back. The form is a first
 * line naming request, or response with its status, plus version 3.0, then key:value header lines
 * including encoding and length, a blank line, and the body. Bodies over 1000 characters are
 * zipped, an empty body decodes to null, and unknown frames and types are refused.
 */
package cn.com.torlario.fox.server.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.torlario.fox.server.Message;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MessageParserFilterTest {
	MessageParserFilter parser = new MessageParserFilter();

	@BeforeEach
	void init() {
		// Each test gets a parser set up by init(null), as the client and peer code also do.
		parser.init(null);
	}

	@Test
	void requestWireFormatAndRoundTrip() throws Exception {
		Message message = new Message();
		message.setHeader("msgType", "notify");
		message.setHeader("des", "~/http/proxy");
		message.setHeader("type", "text/utf8");
		message.setData("你好");
		String wire = new String(parser.encodeMessage(message), StandardCharsets.UTF_8);
		// Headers follow the order they were set in, so msgType comes right after the first line.
		assertTrue(wire.startsWith("request 3.0\r\nmsgType:notify\r\n"), wire);
		// length counts the encoded bytes: two characters of three UTF-8 bytes each make 6.
		assertTrue(wire.contains("\r\nencoding:none\r\nlength:6\r\n"), wire);
		assertTrue(wire.endsWith("\r\n\r\n你好"), wire);

		Message decoded = parser.decodeMessage(wire.getBytes(StandardCharsets.UTF_8));
		assertEquals("notify", decoded.getHeader("msgType"));
		assertEquals("~/http/proxy", decoded.getHeader("des"));
		// The version from the first line comes back as a version header.
		assertEquals("3.0", decoded.getHeader("version"));
		assertEquals("你好", decoded.getData());
	}

	@Test
	void responseCarriesStatusInItsFirstLine() throws Exception {
		Message message = new Message();
		message.setHeader("msgType", "response");
		message.setHeader("statusCode", "404");
		message.setHeader("type", "binary/array");
		message.setData(new byte[] { 7, 8 });
		byte[] wire = parser.encodeMessage(message);
		// msgType response with statusCode 404 becomes the first line "response 404 3.0", and
		// decoding restores both headers.
		assertTrue(new String(wire, StandardCharsets.UTF_8).startsWith("response 404 3.0\r\n"));
		Message decoded = parser.decodeMessage(wire);
		assertEquals("404", decoded.getHeader("statusCode"));
		assertEquals("response", decoded.getHeader("msgType"));
		// A binary/array body comes back as a byte array, not text.
		assertArrayEquals(new byte[] { 7, 8 }, (byte[]) decoded.getData());
	}

	@Test
	void bodyOverThresholdIsZippedAndUnzipped() throws Exception {
		String body = "x".repeat(1001);
		Message message = new Message();
		message.setHeader("msgType", "request");
		message.setHeader("type", "text/utf8");
		message.setData(body);
		byte[] wire = parser.encodeMessage(message);
		// A 1001-character body is zipped, and the encoding header is set on the message passed in
		// as well as on the wire.
		assertEquals("zip", message.getHeader("encoding"));
		assertTrue(wire.length < 1000);
		assertEquals(body, parser.decodeMessage(wire).getData());

		message.setData("x".repeat(1000));
		parser.encodeMessage(message);
		// At exactly 1000 characters the body is not zipped, so zipping starts above 1000.
		assertEquals("none", message.getHeader("encoding"));
	}

	@Test
	void emptyBodyDecodesToNullAndBadFramesAreRefused() throws Exception {
		byte[] empty = "request 3.0\r\nmsgType:request\r\ndes:~/http/proxy\r\nlength:0\r\n\r\n".getBytes(StandardCharsets.UTF_8);
		// A body of length 0 decodes to null data.
		assertNull(parser.decodeMessage(empty).getData());
		assertThrows(Exception.class, () -> parser.decodeMessage("hello world".getBytes(StandardCharsets.UTF_8)));
		Message unknownType = new Message();
		unknownType.setHeader("type", "image/png");
		// Encoding a message whose type the parser does not know throws.
		assertThrows(Exception.class, () -> parser.encodeMessage(unknownType));
	}
}
