// Stand-in for pjsua2's CodecInfoVector (the list that Endpoint.codecEnum returns).
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CodecInfoVector {
	private final ArrayList<CodecInfo> items = new ArrayList<CodecInfo>();

	void add(CodecInfo info) {
		items.add(info);
	}

	public long size() {
		return items.size();
	}

	public CodecInfo get(int i) {
		return items.get(i);
	}
}
