/*
 * Converts message content between UTF-8 bytes and Java strings, mapping an empty buffer to null
 * and null content to an empty array.
 */
package cn.com.torlario.fox.server.parser;

import cn.com.torlario.fox.server.IMsgContentParser;

public class StringUTF8Parser implements IMsgContentParser {

	@SuppressWarnings("unused")
	@Override
	public Object decode(byte[] buffer, int offset, int len, String type)
			throws Exception {
		if (buffer.length == 0) {
			return null;
		} else {
			// Only len bytes starting at offset are decoded.
			return new String(buffer, offset, len, "UTF-8");
		}
	}

	@SuppressWarnings("unused")
	@Override
	public byte[] encode(Object content, String type) throws Exception {
		if (content == null) {
			return new byte[0];
		} else {
			return ((String) content).getBytes("UTF-8");
		}
	}

}
