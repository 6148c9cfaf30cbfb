/*
 * Collects everything the application writes into an in-memory byte array, so that after handling
 * the caller can read the body through getData and the status through getStatus. The apply hooks
 * do nothing, so status, headers and cookies stay in the base class state.
 */
package cn.com.torlario.fox.adapter.http;

import java.io.ByteArrayOutputStream;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.server.reactive.AbstractServerHttpResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 保存应用写出内容的HTTP响应.
 */
public class FXHttpServletResponse extends AbstractServerHttpResponse {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public FXHttpServletResponse() {
		super(DefaultDataBufferFactory.sharedInstance);
	}

	/**
	 * 获取响应内容.
	 *
	 * @return 响应内容，未写出时为空数组
	 */
	public byte[] getData() {
		return out.toByteArray();
	}

	/**
	 * 获取响应状态码，未设置时为200.
	 *
	 * @return 状态码
	 */
	public int getStatus() {
		HttpStatusCode status = getStatusCode();
		// When no status was set, for example when a handler only wrote a body, 200 is reported.
		return status == null ? 200 : status.value();
	}

	@Override
	protected Mono<Void> writeWithInternal(Publisher<? extends DataBuffer> body) {
		return Flux.from(body).doOnNext(buffer -> {
			byte[] bytes = new byte[buffer.readableByteCount()];
			buffer.read(bytes);
			// The bytes are copied out first, so the buffer can be released before they are
			// appended.
			DataBufferUtils.release(buffer);
			out.writeBytes(bytes);
		}).then();
	}

	@Override
	protected Mono<Void> writeAndFlushWithInternal(Publisher<? extends Publisher<? extends DataBuffer>> body) {
		// concatMap writes each inner publisher fully before starting the next, which keeps the
		// chunks in order.
		return Flux.from(body).concatMap(this::writeWithInternal).then();
	}

	@Override
	protected void applyStatusCode() {
	}

	@Override
	protected void applyHeaders() {
	}

	@Override
	protected void applyCookies() {
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getNativeResponse() {
		return (T) this;
	}
}
