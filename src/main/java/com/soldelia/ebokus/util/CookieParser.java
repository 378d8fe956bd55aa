/*
 * Finds a cookie's value by name in a header-style string of name=value pairs separated by
 * semicolons.
 */
package com.soldelia.ebokus.util;

import java.util.HashMap;

public class CookieParser {

	private static HashMap<String, String> getCookiesAsKeyValue(String cookie) {
		HashMap<String, String> nameValPairs = new HashMap<String, String>();
		// Null or one-character input gives an empty map.
		if (cookie != null && cookie.length() > 1) {
			String[] cookieArray = cookie.split(";");
			for (String nameVal : cookieArray) {
				if (nameVal != null) {
					// A limit of 2 keeps any '=' inside the value; a piece without '=' is skipped,
					// and a repeated name keeps its last value.
					String[] splitNameVal = nameVal.split("=", 2);
					if (splitNameVal.length == 2) {
						String name = splitNameVal[0].trim();
						String val = splitNameVal[1].trim();
						nameValPairs.put(name, val);
					}
				}
			}
		}
		return nameValPairs;
	}

	public static String getCookieValueFromKey(String name, String cookie) {
		String val = null;
		HashMap<String, String> nameValPairs = getCookiesAsKeyValue(cookie);
		// An absent name gives null.
		if (nameValPairs.containsKey(name)) {
			val = nameValPairs.get(name);
		}
		return val;
	}

}
