/*
 * Converts headers between Message form and plain maps: request headers keep only keys with the
 * extension prefix, with the prefix removed, and response headers are flattened to one value per
 * name.
 */
package cn.com.torlario.fox.adapter.proxy.utils;

import cn.com.torlario.fox.adapter.http.FXHttpServletResponse;
import cn.com.torlario.fox.adapter.proxy.Constants;
import cn.com.torlario.fox.server.Message;

import java.util.HashMap;
import java.util.Map;

public class ExtHeaderParser {

	public static Map<String, String> getRequestHeaders(Message message) {
		Map<String, String> exHeaders = new HashMap<String, String>();
		Map<String, String> headers = message.getHeaders();
		
		int index = Constants.ExPrefix.length();
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			String key = entry.getKey();
			if (!key.startsWith(Constants.ExPrefix)) {
				continue;
			}
			// For example, "H-Method" becomes "Method".
			String extKey = key.substring(index);
			exHeaders.put(extKey, headers.get(key));
		}
		
		return exHeaders;
	}

	public static Map<String, String> getResponseHeaders(FXHttpServletResponse response) {
		return new HashMap<String, String>(response.getHeaders().toSingleValueMap());
	}

}
