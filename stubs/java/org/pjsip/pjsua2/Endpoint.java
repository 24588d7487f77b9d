// Stand-in for pjsua2's Endpoint (the pjsip SIP stack of the device). No network: it keeps the
// library's life cycle, its transports and the priorities of the codecs it knows.
package org.pjsip.pjsua2;

import java.util.LinkedHashMap;
import java.util.Map;

public class Endpoint {
	private enum LibState { NONE, CREATED, INITED, STARTED, DESTROYED }

	private static final String[] KNOWN_CODECS = {
			"opus/48000/2", "PCMU/8000/1", "PCMA/8000/1", "speex/32000", "speex/16000", "speex/8000"
	};
	private static final short DEFAULT_PRIORITY = 128;

	private LibState libState = LibState.NONE;
	private int transports;
	private final Map<String, Short> codecs = new LinkedHashMap<String, Short>();
	private final AudDevManager audDevManager = new AudDevManager();

	public Endpoint() {
		for (String codec : KNOWN_CODECS) {
			codecs.put(codec, DEFAULT_PRIORITY);
		}
	}

	public void libCreate() throws Exception {
		expect(LibState.NONE, "libCreate");
		libState = LibState.CREATED;
	}

	public void libInit(EpConfig prm) throws Exception {
		expect(LibState.CREATED, "libInit");
		libState = LibState.INITED;
	}

	public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
		expect(LibState.INITED, "transportCreate");
		return transports++;
	}

	public void libStart() throws Exception {
		expect(LibState.INITED, "libStart");
		libState = LibState.STARTED;
	}

	public void libDestroy() throws Exception {
		libState = LibState.DESTROYED;
		transports = 0;
	}

	public void delete() {
	}

	public CodecInfoVector codecEnum() throws Exception {
		CodecInfoVector vector = new CodecInfoVector();
		for (Map.Entry<String, Short> codec : codecs.entrySet()) {
			vector.add(new CodecInfo(codec.getKey(), codec.getValue()));
		}
		return vector;
	}

	public void codecSetPriority(String codecId, short priority) throws Exception {
		if (!codecs.containsKey(codecId)) {
			throw new Exception("Unknown codec " + codecId);
		}
		codecs.put(codecId, priority);
	}

	public AudDevManager audDevManager() {
		return audDevManager;
	}

	private void expect(LibState required, String operation) throws Exception {
		if (libState != required) {
			throw new Exception(operation + " not allowed in state " + libState);
		}
	}
}
