/*
 * Adapts the reactive web context's HttpHandler so that requests built outside a network server
 * can be handled directly. Once Spring calls setApplicationContext, the context's own handler
 * replaces the one passed to the constructor; this needs a ReactiveWebServerApplicationContext.
 * request returns the handler's Mono with trace logging for success or error.
 */
package org.springframework.boot.web.reactive.context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;

import reactor.core.publisher.Mono;

public class FoxHttpHandlerAdapter implements ApplicationContextAware {
	private static Logger logger = LoggerFactory.getLogger(FoxHttpHandlerAdapter.class);

	private HttpHandler httpHandler;

	private ReactiveWebServerApplicationContext applicationContext;

	public FoxHttpHandlerAdapter(HttpHandler httpHandler) {
		this.httpHandler = httpHandler;
	}

	public Mono<Void> request(ServerHttpRequest foxRequest, ServerHttpResponse foxResponse) {
		try {
			// Errors emitted later, during handling, travel through the returned Mono and are only
			// logged here, not mapped to a status.
			return this.httpHandler.handle(foxRequest, foxResponse)
					.doOnError(error -> logger.trace(foxRequest.getPath() + "Failed to complete: " + error.getMessage()))
					.doOnSuccess(done -> logger.trace(foxRequest.getPath() + "Handling completed"));
		} catch (Exception ex) {
			if (logger.isDebugEnabled()) {
				logger.debug("Failed to get request URI: " + ex.getMessage());
			}
			// Only a synchronous failure while building the Mono gets here; it sets 400 and
			// returns a completed empty Mono, so callers that block still return.
			foxResponse.setStatusCode(HttpStatus.BAD_REQUEST);
			return Mono.empty();
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = (ReactiveWebServerApplicationContext) applicationContext;
		this.httpHandler = this.applicationContext.getHttpHandler();
	}

}
