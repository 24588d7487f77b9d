// Stand-in for pjsua2's Endpoint (the pjsip SIP stack of the device). No network: it keeps its
// transports and the priorities of the codecs it knows.
package org.pjsip.pjsua2;

import java.util.LinkedHashMap;
import java.util.Map;

public class Endpoint {
	/**
	 * Fixed here, each at 128; pjsip lists the codecs its build includes.
	 */
	private static final String[] KNOWN_CODECS = {
			"opus/48000/2", "PCMU/8000/1", "PCMA/8000/1", "speex/32000", "speex/16000", "speex/8000"
	};
	private static final short DEFAULT_PRIORITY = 128;

	private int transports;
	private final Map<String, Short> codecs = new LinkedHashMap<String, Short>();
	private final AudDevManager audDevManager = new AudDevManager();

	public Endpoint() {
		for (String codec : KNOWN_CODECS) {
			codecs.put(codec, DEFAULT_PRIORITY);
		}
	}

	public void libCreate() throws Exception {
	}

	public void libInit(EpConfig prm) throws Exception {
	}

	/**
	 * Opens no socket and ignores cfg; ids count up from 0.
	 */
	public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
		return transports++;
	}

	public void libStart() throws Exception {
	}

	public void libDestroy() throws Exception {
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
}
