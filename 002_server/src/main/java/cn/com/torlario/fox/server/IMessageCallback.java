package cn.com.torlario.fox.server;

/**
 * 消息服务回调接口.
 * <p>此接口用于服务消息请求时，处理异步消息回调
 * 
 *
 */
public interface IMessageCallback {

	/**
	 * 处理消息应答成功信息
	 * @param source 消息源地址
	 * @param statusCode 状态码
	 * @param message 消息包文.
	 */
	void onMessage(String source, String statusCode, Message message);

	/**
	 * 处理消息应答异常信息
	 * @param source 消息源地址.
	 * @param statusCode 状态码.
	 * @param message 异常消息内容 
	 */
	void onException(String source, String statusCode, Message message);

	/**
	 * 处理消息通报信息
	 * @param source 消息源地址.
	 * @param statusCode 状态码.
	 * @param message 消息内容 
	 */
	void onReport(String source, String statusCode, Message message);
	
}
