package cn.com.torlario.fox.server.utils;

import java.util.regex.Pattern;

/**
 * Small string helpers: an emptiness check and a split on a literal separator.
 */
public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * 按分隔符拆分字符串，各段去除首尾空白.
	 *
	 * @param s         字符串
	 * @param separator 分隔符(按字面匹配)
	 * @return 拆分结果
	 */
	public static String[] split(String s, String separator) {
		// Quoting makes "." or "|" match literally, and limit -1 keeps trailing empty parts, so
		// "a, b," gives [a, b, ""].
		String[] items = s.split(Pattern.quote(separator), -1);
		for (int i = 0; i < items.length; i++) {
			items[i] = items[i].trim();
		}
		return items;
	}
}
