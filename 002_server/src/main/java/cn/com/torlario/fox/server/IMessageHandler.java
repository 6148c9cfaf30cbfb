package cn.com.torlario.fox.server;

import cn.com.torlario.fox.server.constant.ContentType;
import cn.com.torlario.fox.server.constant.MessageType;

import java.util.Map;

/**
 * <p>消息管理类型.</p>
 * <ul>
 * <li>定义消息请求方法</li>
 * <li>定义消息通报方法</li>
 * <li>定义消息服务注册方法</li>
 * </ul>
 **/
public interface IMessageHandler {
	/**
	 * 请求消息.
	 *
	 * @param requestType    消息请求类型
	 * @param destination    消息目地址
	 * @param desModule      目标模块名称
	 * @param serviceName    请求服务
	 * @param message        消息内容
	 * @param messageCallback 消息回调接口
	 * @throws Exception 异常
	 */
	void send(MessageType requestType, String destination, String desModule
			, String serviceName, Message message, IMessageCallback messageCallback) throws Exception;

	/**
	 * 请求消息
	 *
	 * @param requestType    消息请求类型
	 * @param destination    消息目地址
	 * @param desModule      目标模块名称
	 * @param serviceName    请求服务
	 * @param headers        消息头信息
	 * @param data           消息内容
	 * @param contentType    消息内容类型
	 * @param messageCallback 消息回调接口
	 * @throws Exception 异常
	 */
	void send(MessageType requestType, String destination, String desModule
			, String serviceName, Map<String, String> headers, Object data, ContentType contentType, IMessageCallback messageCallback
	) throws Exception;

	/**
	 * 通报消息不需要应答.
	 *
	 * @param destination 消息目地址
	 * @param desModule   目标模块名称
	 * @param serviceName 请求服务
	 * @param headers     消息头信息
	 * @param data        消息内容
	 * @param contentType 消息内容类型
	 * @throws Exception 异常
	 */
	void notify(String destination, String desModule
			, String serviceName, Map<String, String> headers, Object data, ContentType contentType) throws Exception;

	/**
	 * 消息服务注册.
	 *
	 * @param serviceName  请求服务
	 * @param messageService 消息服务
	 */
	void addMessageService(String serviceName, IMessageService messageService);

	/**
	 * 移除服务消息.
	 *
	 * @param serviceName 请求服务
	 * @return 移除的服务消息
	 */
	IMessageService removeMessageService(String serviceName);

	/**
	 * 消息服务获取.
	 *
	 * @param serviceName 请求服务
	 * @return 消息服务
	 */
	IMessageService getMessageService(String serviceName);

	/**
	 * 本地地址获取.
	 *
	 * @return 本地地址
	 * @throws Exception 异常
	 */
	String getLocalAddress() throws Exception;

	/**
	 * 远程地址获取
	 *
	 * @return 远程地址
	 * @throws Exception 异常
	 */
	String[] getRemoteAddress() throws Exception;
}
