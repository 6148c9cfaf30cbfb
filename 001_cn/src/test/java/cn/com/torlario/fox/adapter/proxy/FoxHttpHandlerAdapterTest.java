/*
 * Wraps a handler that throws in the Fox adapter and feeds it a GET request with no headers and an
 * empty body. The test checks that the failure ends up as status 400 on the response rather than
 * as an error from the returned Mono.
 */
package cn.com.torlario.fox.adapter.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.torlario.fox.adapter.http.FXHttpServletRequest;
import cn.com.torlario.fox.adapter.http.FXHttpServletResponse;
import cn.com.torlario.fox.adapter.http.FXServletInputStream;

import java.io.File;
import java.net.URL;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.web.reactive.context.FoxHttpHandlerAdapter;

/**
 * A handler that throws gives status 400.
 */
class FoxHttpHandlerAdapterTest {

	@Test
	void handlerThatThrowsGivesBadRequest() throws Exception {
		FoxHttpHandlerAdapter adapter = new FoxHttpHandlerAdapter((request, response) -> {
			throw new IllegalStateException("broken");
		});
		FXHttpServletRequest request = new FXHttpServletRequest("GET", "zuul", new URL("http://localhost/zuul/x"),
				Map.of(), new FXServletInputStream(new byte[0]), new File("."));
		FXHttpServletResponse response = new FXHttpServletResponse();
		// block waits until the adapter has finished with the response before its status is read.
		adapter.request(request, response).block();
		assertEquals(400, response.getStatus());
	}
}
