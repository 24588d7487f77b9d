// Stand-in for the attributes of a Crashlytics Answers event.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventAttributes {
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		attributes.put(key, value);
	}

	@Override
	public String toString() {
		return attributes.toString();
	}
}
