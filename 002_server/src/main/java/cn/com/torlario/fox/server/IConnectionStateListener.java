package cn.com.torlario.fox.server;

import cn.com.torlario.fox.server.constant.ConnectionState;

/**
 *  
 * 链接状态监听器.
 *
 */
public interface IConnectionStateListener {
	/**
	 * 监听链接变化事件
	 * @param state 链接状态
	 * @param address 远程地址
	 * @param data 数据
	 */
	void onMessage(ConnectionState state, String address, Object data);
}
