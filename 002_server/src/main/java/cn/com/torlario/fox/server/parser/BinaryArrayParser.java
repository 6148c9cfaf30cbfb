/*
 * Passes message content through as raw bytes: decoding copies the requested slice of the buffer,
 * and encoding casts the content back to byte[].
 */
package cn.com.torlario.fox.server.parser;

import cn.com.torlario.fox.server.IMsgContentParser;

public class BinaryArrayParser implements IMsgContentParser {

	@Override
	public Object decode(byte[] buffer, int offset, int len, String type)
			throws Exception {
		byte[] dest = new byte[len];
		System.arraycopy(buffer, offset, dest, 0, len);
		return dest;
	}

	@Override
	public byte[] encode(Object content, String type) throws Exception {
		
		return (byte[]) content;
	}

}
