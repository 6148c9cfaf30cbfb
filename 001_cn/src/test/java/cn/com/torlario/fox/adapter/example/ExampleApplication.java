/*
 * Runs a reactive web application with the Fox configuration imported and declares four routes
 * that the Fox proxy tests call. One returns a greeting and copies the Fox client attribute into a
 * header, one echoes the posted body, one gives an empty 204 answer and one gives a 404 answer.
 * Fox requests reach these handlers in-process, so the tests see each route's result through Fox
 * frames.
 */
package cn.com.torlario.fox.adapter.example;

import cn.com.torlario.fox.adapter.proxy.Constants;
import cn.com.torlario.fox.adapter.proxy.FoxConfiguration;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

/**
 * Example WebFlux application that answers Fox requests in-process (Fox port 9100).
 */
@SpringBootApplication
@Import(FoxConfiguration.class)
public class ExampleApplication {

	@Bean
	public RouterFunction<ServerResponse> routes() {
		return RouterFunctions.route()
				.GET("/hello", request -> {
					// the Fox request's own attributes (null over plain HTTP)
					Object clientId = request.exchange().getRequest().getAttributes().get(Constants.ClientId);
					// String.valueOf turns an absent attribute into the text "null" instead of
					// failing, so the header is set either way.
					return ServerResponse.ok().header("X-Client", String.valueOf(clientId)).bodyValue("hello");
				})
				.POST("/echo", request -> request.bodyToMono(String.class)
						.flatMap(body -> ServerResponse.ok().bodyValue(body)))
				.GET("/empty", request -> ServerResponse.noContent().build())
				.GET("/missing", request -> ServerResponse.notFound().build())
				.build();
	}

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
