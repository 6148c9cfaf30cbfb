/*
 * Picks a charset name by searching a content-type string case-insensitively for known names,
 * defaulting to UTF-8 when none matches.
 */
package cn.com.torlario.fox.adapter.utils;

import java.util.Locale;

public class EncodingParser {
	public static String parser(String contentType) {
		String encoding = "UTF-8";
		contentType = contentType.toUpperCase(Locale.ROOT);
		// Checks run in order and the first match wins, e.g. "text/html; charset=gbk" yields GBK.
		if (contentType.indexOf("UTF-8") != -1) {
			encoding = "UTF-8";
		} else if (contentType.indexOf("GBK") != -1) {
			encoding = "GBK";
		} else if (contentType.indexOf("GB2312") != -1) {
			encoding = "GB2312";
		} else if (contentType.indexOf("GB18030") != -1) {
			encoding = "GB18030";
		} else if (contentType.indexOf("ISO-8859-1") != -1) {
			encoding = "ISO-8859-1";
		}

		return encoding;
	}
}
