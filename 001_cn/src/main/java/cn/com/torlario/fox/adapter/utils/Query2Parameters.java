/*
 * Splits a query string on "&" and "=" into a map from each key to all its values in arrival
 * order, so a repeated key keeps every value; values are not URL-decoded.
 */
package cn.com.torlario.fox.adapter.utils;

import cn.com.torlario.fox.server.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query2Parameters {
	public static Map<String, List<String>> parser(String query) {

		Map<String, List<String>> params = new HashMap<String, List<String>>();
		// A null or empty query gives an empty map instead of a map with one empty key.
		if (query == null || query.length() == 0) {
			return params;
		}

		String[] items = StringUtil.split(query, "&");
		for (int i = 0; i < items.length; i++) {
			String[] pair = StringUtil.split(items[i], "=");

			String key = pair[0];
			// An item with no second part after "=" is stored with an empty-string value.
			String value = pair.length > 1 ? pair[1] : "";

			List<String> list = params.get(key);
			if (list == null) {
				list = new ArrayList<String>();
				params.put(key, list);
			}

			list.add(value);
		}

		return params;
	}
}
