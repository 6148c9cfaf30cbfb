package cn.com.torlario.fox.server;

/**服务消息接口定义.
 *
 **/
public interface IMessageService {
	/**
	 * 服务消息实现.
	 *
	 * @param source   消息源地址.
	 * @param message  消息内容
	 * @param callback 消息应答
	 * @throws Exception 异常
	 */
	void run(String source, Message message, CallbackContext callback) throws Exception;
}
