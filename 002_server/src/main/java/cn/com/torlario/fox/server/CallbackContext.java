package cn.com.torlario.fox.server;

import cn.com.torlario.fox.server.constant.ContentType;
import cn.com.torlario.fox.server.constant.MessageType;
import cn.com.torlario.fox.server.constant.ProtocolConstants;

import java.util.Map;

/**
 * 消息服务回调接口,与{@link IMessageService}配合使用处理同步消息.
 * <p>
 * 业务方可在{@link IMessageService#run(String, Message, CallbackContext)}方法中缓存该接口对象，然后在某个等待的线程，回调返回处理结果.
 */
public class CallbackContext implements ProtocolConstants {
	private String encoding = "UTF-8";
	private String source;
	private String destination;
	private String messageId;
	private MessageDispatcher dispatcher;

	/**
	 * 构造一个Context对象.
	 *
	 * @param source      消息源地址
	 * @param destination 消息目地址
	 * @param messageId   消息ID
	 * @param dispatcher  消息分发器
	 */
	CallbackContext(String source, String destination,
			String messageId, MessageDispatcher dispatcher) {
		this.source = source;
		this.destination = destination;
		this.messageId = messageId;
		this.dispatcher = dispatcher;
	}

	/**
	 * 获取源地址.
	 *
	 * @return 源地址
	 */
	public String getSource() {
		return source;
	}

	/**
	 * 获取消息ID.
	 *
	 * @return 消息ID
	 */
	public String getMessageId() {
		return messageId;
	}

	/**
	 * 回调返回消息.
	 * <p>
	 * 为消息补充应答表头后发送回消息源地址.
	 *
	 * @param message 消息体
	 * @return true 正常回调，false 非法参数，不回调
	 * @throws Exception 发生异常
	 */
	public boolean callback(Message message) throws Exception {
		// Without a request id the requester cannot match a reply, so nothing is sent and false is
		// returned.
		if (this.messageId == null) {
			return false;
		}
		//回调应答消息的表头
		message.setHeader("msgType", MessageType.Response.value());
		message.setHeader("des", source);
		message.setHeader("src", destination);
		message.setHeader("id", messageId);
		// Only the part of source before the first '/' is used as the channel address when the
		// reply leaves the dispatcher.
		this.dispatcher.sendMessage(this.source, message);
		return true;
	}

	/**
	 * 回调返回消息.
	 * <p>
	 * 回调参数以headers、data、contentType组合的形式进行返回.
	 *
	 * @param headers     表头信息
	 * @param data        消息数据
	 * @param contentType 消息内容类型
	 * @return true 正常回调，false 非法参数，不回调
	 * @throws Exception 发生异常
	 */
	public boolean callback(Map<String, String> headers, Object data, ContentType contentType) throws Exception {
		//回调应答消息
		Message message = new Message();
		// Set before the caller's headers, so a "statusCode" entry in headers replaces 200.
		message.setHeader("statusCode", "200");
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				message.setHeader(entry.getKey(), entry.getValue());
			}
		}
		// Set after the caller's headers, so contentType always wins over a "type" entry.
		// contentType must not be null.
		message.setHeader("type", contentType.value());
		message.setData(data);
		return callback(message);
	}


	/**
	 * 回调返回消息, 返回消息体中不包括附加表头.
	 *
	 * @param data        消息数据
	 * @param contentType 消息内容类型
	 * @return true 正常回调，false 非法参数，不回调
	 * @throws Exception 发生异常
	 */
	public boolean callback(Object data, ContentType contentType) throws Exception {
		return callback(null, data, contentType);
	}

	/**
	 * 返回服务端逻辑异常的消息.
	 *
	 * @param data        消息数据
	 * @param contentType 消息内容类型
	 * @return true 正常回调，false 非法参数，不回调
	 * @throws Exception 发生异常
	 */
	public boolean error(Object data, ContentType contentType) throws Exception {
		//回调应答消息
		Message message = new Message();
		// Status 500 with no extra headers. msgType, des, src and id are added by
		// callback(Message).
		message.setHeader("statusCode", "500");
		message.setHeader("type", contentType.value());
		message.setData(data);
		return callback(message);
	}

	/**
	 * 返回服务端通报消息.
	 *
	 * @param data        消息数据
	 * @param contentType 消息内容类型
	 * @return true 正常回调，false 非法参数，不回调
	 * @throws Exception 发生异常
	 */
	public boolean report(Object data, ContentType contentType) throws Exception {
		//回调应答消息
		Message message = new Message();
		// Status 100 marks an interim report rather than a final answer.
		message.setHeader("statusCode", "100");
		message.setHeader("type", contentType.value());
		message.setData(data);
		return callback(message);
	}


}
