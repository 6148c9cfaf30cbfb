package cn.com.torlario.fox.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 消息：消息头(键值对)与消息内容.
 *
 */
public class Message {
	private Map<String, String> headers = new LinkedHashMap<>();
	private Object data;

	/**
	 * 获取消息头.
	 *
	 * @param key 消息头名称
	 * @return 消息头内容
	 */
	public String getHeader(String key) {
		return headers.get(key);
	}

	/**
	 * 设置消息头.
	 *
	 * @param key   消息头名称
	 * @param value 消息头内容
	 */
	public void setHeader(String key, String value) {
		headers.put(key, value);
	}

	/**
	 * 添加消息头.
	 *
	 * @param key   消息头名称
	 * @param value 消息头内容
	 */
	public void addHeader(String key, String value) {
		setHeader(key, value);
	}

	/**
	 * 获取全部消息头(消息自身的表，修改即修改消息).
	 *
	 * @return 消息头
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * 复制消息，副本拥有自己的消息头.
	 *
	 * @return 消息副本
	 */
	@Override
	public Message clone() {
		Message message = new Message();
		message.headers.putAll(this.headers);
		message.data = this.data;
		return message;
	}
}
