/*
 * Hands a request and response to the handler adapter stored in a shared static field and blocks
 * until handling finishes; setHttpHandlerAdapter must run before any dispatch.
 */
package cn.com.torlario.fox.adapter.proxy;

import org.springframework.boot.web.reactive.context.FoxHttpHandlerAdapter;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;

/**
 * 将请求交给应用的HttpHandler处理，并等待处理完成.
 */
public class FoxDispatcher
{
	private static FoxHttpHandlerAdapter httpHandlerAdapter;

	public static void setHttpHandlerAdapter(FoxHttpHandlerAdapter adapter) {
		httpHandlerAdapter = adapter;
	}

	public void dispatch(ServerHttpRequest request, ServerHttpResponse response) {
		// block() makes the caller wait, so the response is fully written when dispatch returns.
		httpHandlerAdapter.request(request, response).block();
	}
}
