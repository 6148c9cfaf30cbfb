/*
 * Checks the helpers that map Fox headers to request headers and response headers back to a map,
 * split a query string into a map of value lists, and read the charset from a content type.
 */
package cn.com.torlario.fox.adapter.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.torlario.fox.adapter.http.FXHttpServletResponse;
import cn.com.torlario.fox.adapter.proxy.utils.ExtHeaderParser;
import cn.com.torlario.fox.server.Message;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The header, query and encoding parsers.
 */
class ParserTest {

	@Test
	void requestHeadersAreTheHPrefixedOnesWithoutPrefix() {
		Message message = new Message();
		message.setHeader("des", "~/http/proxy");
		message.setHeader("H-Method", "GET");
		message.setHeader("H-Accept", "text/plain");
		// Only the H- headers are kept, with the prefix removed, so des is dropped.
		assertEquals(Map.of("Method", "GET", "Accept", "text/plain"), ExtHeaderParser.getRequestHeaders(message));
	}

	@Test
	void responseHeadersOfACommittedResponseCanBeAddedTo() {
		FXHttpServletResponse response = new FXHttpServletResponse();
		response.getHeaders().add("X-Route", "a");
		// setComplete().block() commits the response before its headers are read.
		response.setComplete().block();
		Map<String, String> headers = ExtHeaderParser.getResponseHeaders(response);
		assertEquals("a", headers.get("X-Route"));
		// The returned map must still accept a put even though the response is committed.
		headers.put("statusCode", "200");
	}

	@Test
	void queryParameters() {
		// A repeated key collects its values in the order they appear.
		assertEquals(Map.of("a", List.of("1", "3"), "b", List.of("2")), Query2Parameters.parser("a=1&b=2&a=3"));
		assertTrue(Query2Parameters.parser(null).isEmpty());
		assertTrue(Query2Parameters.parser("").isEmpty());
		// A key with no "=" or with nothing after it maps to a list holding one empty string.
		assertEquals(Map.of("flag", List.of(""), "b", List.of("")), Query2Parameters.parser("flag&b="));
	}

	@Test
	void encodingNamedByContentType() {
		assertEquals("GBK", EncodingParser.parser("text/plain;charset=GBK"));
		// Charset names come back upper-cased, and a space after the semicolon is allowed; with no
		// charset the result is UTF-8.
		assertEquals("GBK", EncodingParser.parser("text/plain;charset=gbk"));
		assertEquals("GB18030", EncodingParser.parser("text/html; charset=GB18030"));
		assertEquals("ISO-8859-1", EncodingParser.parser("text/plain;charset=ISO-8859-1"));
		assertEquals("UTF-8", EncodingParser.parser("application/json"));
	}
}
