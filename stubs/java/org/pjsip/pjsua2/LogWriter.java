// Stand-in for pjsua2's LogWriter (receiver of the pjsip stack's log); subclasses override write.
package org.pjsip.pjsua2;

public class LogWriter {
	public void write(LogEntry entry) {
	}
}
