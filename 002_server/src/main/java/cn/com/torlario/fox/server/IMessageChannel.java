package cn.com.torlario.fox.server;

/**
 * <p>消息通道接口类. </p>
 *
 */
public interface IMessageChannel {
	/**
	 * 消息通道启动.
	 */
	void start();

	/**
	 * 消息通道是否启动.
	 *
	 * @return true消息通道启动，false消息通道未启动
	 */
	boolean isStarted();

	/**
	 * 消息通道停止.
	 */
	void stop();

	/**
	 * 设置消息接收监听.
	 *
	 * @param listener 要设置的消息接收监听
	 */
	void setAcceptListener(IAcceptListener listener);

	/**
	 * 增加消息通道事件监听.
	 *
	 * @param listener 要设置的消息通道事件监听
	 */
	void addConnectionStateListener(IConnectionStateListener listener);

	/**
	 * 增加消息通道事件监听，并指定位序.
	 *
	 * @param index    位序
	 * @param listener 要设置的消息通道事件监听
	 */
	void addConnectionStateListener(int index, IConnectionStateListener listener);

	/**
	 * 移除消息通道事件监听器.
	 *
	 * @param listener 要移除的消息通道事件监听器
	 */
	void removeConnectionStateListener(IConnectionStateListener listener);

	/**
	 * 消息通道本地地址.
	 *
	 * @return 消息通道本地地址
	 */
	String getLocalAddress();

	/**
	 * 消息通道远程地址.
	 *
	 * @return 消息通道远程地址
	 */
	String[] getRemoteAddress();

	/**
	 * 发送消息.
	 *
	 * @param address 远程地址
	 * @param data    消息内容
	 * @throws Exception 异常
	 */
	void send(String address, byte[] data) throws Exception;

	/**
	 * 判断消息通道是否已经连接.
	 *
	 * @param address 远程地址
	 * @return true 已经连接，false 尚未连接
	 */
	boolean isConnected(String address);

	/**
	 * 断开当前连接.
	 */
	void disconnect();

	/**
	 * 断开指定的连接.
	 *
	 * @param address 远程地址
	 */
	void disconnect(String address);
}
