// Stand-in for pjsua2's CodecInfo (a codec the endpoint knows and its priority, 0 = disabled).
package org.pjsip.pjsua2;

public class CodecInfo {
	private final String codecId;
	private final short priority;

	CodecInfo(String codecId, short priority) {
		this.codecId = codecId;
		this.priority = priority;
	}

	public String getCodecId() {
		return codecId;
	}

	public short getPriority() {
		return priority;
	}
}
