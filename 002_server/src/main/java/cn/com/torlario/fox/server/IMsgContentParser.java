package cn.com.torlario.fox.server;

/**消息内容解析接口.
 *
 **/
public interface IMsgContentParser {
	
	/**
	 * 消息内容解析.
	 *
	 * @param data 数据
	 * @param offset 偏移量
	 * @param length 数据长度
	 * @param type 消息内容类型
	 * @return 解析内容
	 * @throws Exception 异常
	 */
	Object decode(byte[] data, int offset, int length, String type) throws Exception;

	/**
	 * 消息内容编码.
	 *
	 * @param data     消息内容
	 * @param type     消息内容类型
	 * @return 编码后消息内容
	 * @throws Exception 异常
	 */
	byte[] encode(Object data, String type) throws Exception;
}
