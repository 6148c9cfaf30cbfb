/*
 * Wraps a request decoded from a Fox message as a Spring reactive server request, so the
 * application's own HttpHandler can process it. The constructor fixes the method, URI, context
 * path and headers. The body is served from the supplied byte stream, and attributes live in a map
 * that the request itself owns.
 */
package cn.com.torlario.fox.adapter.http;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.server.reactive.AbstractServerHttpRequest;
import org.springframework.http.server.reactive.SslInfo;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import reactor.core.publisher.Flux;

/**
 * 由Fox消息构造的HTTP请求，交给应用自身的HttpHandler处理.
 */
public class FXHttpServletRequest extends AbstractServerHttpRequest {

	private final FXServletInputStream in;

	/** 请求自身的属性表(Spring默认的属性表由交换对象提供，请求创建时尚不存在) */
	private final Map<String, Object> attributes = new HashMap<>();

	public FXHttpServletRequest(String method, String contextPath, URL url, Map<String, String> headers,
			FXServletInputStream in, File root) throws URISyntaxException {
		// The context path gets a leading slash, so "app" becomes "/app"; url.toURI throws
		// URISyntaxException for a URL that is not a valid URI.
		super(HttpMethod.valueOf(method), url.toURI(), "/" + contextPath, toHttpHeaders(headers));
		this.in = in;
	}

	private static HttpHeaders toHttpHeaders(Map<String, String> headers) {
		HttpHeaders httpHeaders = new HttpHeaders();
		// setAll stores each header with a single value, so the map carries at most one value per
		// header name.
		httpHeaders.setAll(headers);
		return httpHeaders;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	@Override
	public Flux<DataBuffer> getBody() {
		// The body is streamed in buffers of up to 4096 bytes, and each subscription reads on from
		// the stream's current position.
		return DataBufferUtils.readInputStream(() -> in, DefaultDataBufferFactory.sharedInstance, 4096);
	}

	@Override
	protected MultiValueMap<String, HttpCookie> initCookies() {
		// No cookies are parsed, so getCookies stays empty even when a Cookie header is present.
		return new LinkedMultiValueMap<>();
	}

	@Override
	protected SslInfo initSslInfo() {
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getNativeRequest() {
		return (T) this;
	}
}
