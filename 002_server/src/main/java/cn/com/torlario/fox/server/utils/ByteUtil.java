/*
 * Converts a string map into CRLF-separated key=value lines, and those lines back into a map.
 */
package cn.com.torlario.fox.server.utils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 连接元数据与字节的转换，格式为UTF-8文本，每行一个 key=value.
 */
public class ByteUtil {

	public static byte[] map2Bytes(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// For {a=1, b=x=y} this gives "a=1\r\nb=x=y\r\n", and the map's iteration order
			// decides the line order.
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append("\r\n");
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	public static Map<String, String> bytes2Map(byte[] bytes) {
		Map<String, String> map = new HashMap<String, String>();
		for (String line : new String(bytes, StandardCharsets.UTF_8).split("\r\n")) {
			// Only the first '=' splits a line, so "b=x=y" yields key b and value x=y. Lines
			// without '=' are dropped, and a repeated key keeps its last value.
			int index = line.indexOf('=');
			if (index != -1) {
				map.put(line.substring(0, index), line.substring(index + 1));
			}
		}
		return map;
	}
}
