/*
 * Spring configuration whose one bean creates the HTTP handler adapter and hands it to
 * FoxDispatcher. It then starts the CommController singleton and registers a FoxMessageService,
 * rooted at the working directory, as the "proxy" service of the "http" message handler.
 */
package cn.com.torlario.fox.adapter.proxy;

import cn.com.torlario.fox.server.CommController;

import java.io.File;

import org.springframework.boot.web.reactive.context.FoxHttpHandlerAdapter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Fox适配器的启动配置：应用以 @Import(FoxConfiguration.class) 引入.
 * <p>启动消息服务(端口取自Settings，默认9100)，并注册 http 处理器的 proxy 服务.
 */
@Configuration
public class FoxConfiguration {

	@Bean
	public FoxHttpHandlerAdapter foxHttpHandlerAdapter() {
		FoxHttpHandlerAdapter adapter = new FoxHttpHandlerAdapter(null);
		FoxDispatcher.setHttpHandlerAdapter(adapter);
		CommController controller = CommController.getInstance();
		controller.start();
		controller.getMessageHandler("http").addMessageService("proxy", new FoxMessageService(new File(".")));
		return adapter;
	}
}
