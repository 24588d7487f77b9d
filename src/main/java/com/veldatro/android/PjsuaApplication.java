/*
 * Wraps the pjsua2 endpoint. Init creates, configures and starts the native library with a UDP SIP
 * transport and a STUN server, then gives a nonzero priority to one codec from a fixed list.
 * setCodec, setEchoCancellation and codec enumeration use the endpoint that init creates, so init
 * must run first; deinit destroys and releases it. The observer and account are held here for
 * other classes to fetch.
 */
package com.veldatro.android;

import android.util.Log;

import com.veldatro.android.commons.CrashlyticsLogger;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

public class PjsuaApplication {
	static {
		System.loadLibrary("opus"); // comment to turn-off opus codec
		System.loadLibrary("pjsua2");
	}

	private final int LOG_LEVEL = 5;
	private final boolean loggingEnabled = false;

	private EpConfig epConfig;
	private PjsuaLogWriter writer;
	private Endpoint endpoint;
	private TransportConfig sipTpConfig;
	private PjSuaAccount pjsuaAccount;
	private MyAppObserver observer;
	private static boolean started = false;

	/**
	 * Runs at most once per process. The static flag is set before setup begins; a failed
	 * libCreate clears it again, so a later call can retry, and deinit does not clear the flag.
	 */
	public void init(int sipPort, String codec) {
		if (started) {
			CrashlyticsLogger.log("Pjsua is already inited, doing nothing");
			return;
		}
		started = true;
		
		endpoint = new Endpoint();
		epConfig = new EpConfig();
		sipTpConfig = new TransportConfig();
		
		writer = new PjsuaLogWriter();

		try {
			endpoint.libCreate();
		} catch (Exception e) {
			started = false;
			throw new RuntimeException(e);
		}
		
		sipTpConfig.setPort(sipPort);
	
		UaConfig ua_cfg = epConfig.getUaConfig();
		ua_cfg.setUserAgent("Call2Friends Android 3.3");
		StringVector stun_servers = new StringVector();
		stun_servers.add("stun.l.google.com:19302");
		// Setup continues even when the STUN server cannot be reached.
		ua_cfg.setStunIgnoreFailure(true);
		ua_cfg.setStunServer(stun_servers);
		
		boolean ownWorkerThread = false;
		if (ownWorkerThread) {
			ua_cfg.setThreadCnt(0);
			ua_cfg.setMainThreadOnly(true);
		}

		// Failures from here on rethrow without clearing started, so a later init returns early.
		try {
			endpoint.libInit(epConfig);
		} catch (Exception e) {			
			throw new RuntimeException(e);
		}

		try {
			endpoint.transportCreate(
					pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);
		} catch (Exception e) {			
			throw new RuntimeException(e);
		}

		try {
			endpoint.libStart();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Runs after libStart, so an unknown codec name makes init throw with the library already
		// started.
		setCodec(codec);
	}

	private final String codecs[] = {
			"opus/48000/2",
			"PCMU/8000/1",
			"PCMA/8000/1",
			"speex/32000",
			"speex/16000",
			"speex/8000"
	};

	/**
	 * Walks the whole list so each codec gets a priority: the match gets 50 and all others 0,
	 * which pjsua2 treats as disabled. For example, PCMA/8000/1 leaves only PCMA enabled. An
	 * unlisted name disables all six before the exception is thrown.
	 */
	public void setCodec(String codec) {
		boolean codecFound = false;
		for (String c : codecs) {			
			if (c.equals(codec)) {
				updateCodec(c, true);
				codecFound = true;
			} else {
				updateCodec(c, false);
			}
		}
		if (!codecFound) throw new IllegalArgumentException("Invalid codec" + codec);
	}
	
	public void setObserver(MyAppObserver observer) {
		this.observer = observer;
	}

	public MyAppObserver getObserver() {
		return observer;
	}

	public Endpoint getEnpoint() {
		return endpoint;
	}

	/**
	 * Returns the endpoint's codec IDs in enumeration order, or null if enumeration fails.
	 */
	private String[] getCodecs() {
		String[] codecIds = null;
		try {
			CodecInfoVector codVect = endpoint.codecEnum();
			codecIds = new String[(int) codVect.size()];
			for (int i = 0; i < codVect.size(); i++) {
				CodecInfo codInfo = codVect.get(i);
				codecIds[i] = codInfo.getCodecId();
				Log.d("Pjsua", "PjsuaApplication: getCodecs: " + codecIds[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			codecIds = null;
		}
		return codecIds;
	}
	
	private void updateCodec(String codecName, boolean add) {
		short disabled = 0;
		short defaulPriority = 50;
		try {
			if (add) {
				endpoint.codecSetPriority(codecName, defaulPriority);
			} else {
				endpoint.codecSetPriority(codecName, disabled);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void setEchoCancellation(boolean enable) {
		try {
			if (enable) {
				endpoint.audDevManager().setEcOptions(0x40, 0);
			} else {
				endpoint.audDevManager().setEcOptions(0x0, 0);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each call replaces the held account, and getAccount returns the latest.
	 */
	public PjSuaAccount createAccount(AccountConfig cfg) {
		pjsuaAccount = new PjSuaAccount();
		try {
			pjsuaAccount.create(cfg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return pjsuaAccount;
	}

	public PjSuaAccount getAccount() {
		return pjsuaAccount;
	}


	/**
	 * Returns the internal array itself, so writing into it changes the names setCodec matches.
	 */
	public String[] getAvailableCodecs() {
		return codecs;
	}

	public void deinit() {
		CrashlyticsLogger.log("Deinit pjsua");
		if (endpoint != null) {
			try {
				// If this throws, the endpoint is neither deleted nor cleared.
				endpoint.libDestroy();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			endpoint.delete();
			endpoint = null;
		}
		Runtime.getRuntime().gc();
	}


}
