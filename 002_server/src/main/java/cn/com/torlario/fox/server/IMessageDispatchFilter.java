package cn.com.torlario.fox.server;

/**
 * 消息过滤器接口.
 *
 */
public interface IMessageDispatchFilter {
	/**
	 * 初始化过滤器.
	 *
	 * @param dispatcher 消息分发器
	 */
	void init(MessageDispatcher dispatcher);

	/**
	 * 执行过滤器销毁.
	 *
	 * @param dispatcher 消息分发器
	 */
	void destroy(MessageDispatcher dispatcher);

	/**
	 * 接收消息.
	 *
	 * @param filterChain 过滤器链
	 * @param session     消息会话
	 * @param message     消息内容
	 */
	void messageReceived(FilterChain filterChain, Session session, Object message);

	/**
	 * 发送消息.
	 *
	 * @param filterChain 过滤器链
	 * @param session     消息会话
	 * @param message     消息内容
	 * @throws Exception 异常
	 */
	void messageSent(FilterChain filterChain, Session session, Object message) throws Exception;
}
