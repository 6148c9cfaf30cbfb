/*
 * Starts the server on port 9100, registers a "proxy" service under the "http" handler that
 * answers "ok", then keeps the main thread alive for a while.
 */
package cn.com.torlario.fox.server;

import cn.com.torlario.fox.server.constant.ContentType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	private static Logger logger = LoggerFactory.getLogger(Main.class);

	public static void main(String[] args) {
		CommController controller = CommController.getInstance();
		Settings settings = controller.getSettings();
		// Set before start() so the port is already in the settings when the channel starts.
		settings.setPort(9100);
		controller.start();
		IMessageHandler messageHandler = controller.getMessageHandler("http");
		messageHandler.addMessageService("proxy", new IMessageService() {
			@Override
			public void run(String source, Message message, CallbackContext context) throws Exception {
				System.out.println("消息来源：" + source);
				// Sends back a 200 response with the text "ok" to the requester, using the
				// request's id.
				context.callback("ok",ContentType.String_UTF8);
			}
		});

		System.out.println("服务启动成功，监听端口 port: 9100");
		try {
			// 36000 ms is 36 seconds; after that main returns without calling stop().
			Thread.sleep(36000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
