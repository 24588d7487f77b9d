/*
 * Forwards each pjsua2 log entry's message to the Android debug log under the PjSip tag.
 */
package com.veldatro.android;

import android.util.Log;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

class PjsuaLogWriter extends LogWriter {
	@Override
	public void write(LogEntry entry) {
		Log.d("PjSip", entry.getMsg());
	}
}
