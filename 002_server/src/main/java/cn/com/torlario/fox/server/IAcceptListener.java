package cn.com.torlario.fox.server;

/**
 * 消息接受监听接口.
 *
 */
public interface IAcceptListener {

	/**
	 * 接受消息后执行.
	 *
	 * @param address 来源地址
	 * @param message 消息内容
	 * @throws Exception 异常
	 */
	void accept(String address, byte[] message) throws Exception;
}
