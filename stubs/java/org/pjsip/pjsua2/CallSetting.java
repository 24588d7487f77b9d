// Stand-in for pjsua2's CallSetting (media counts of a call); it only keeps them.
package org.pjsip.pjsua2;

public class CallSetting {
	private long audioCount = 1;
	private long videoCount;

	public void setAudioCount(long audioCount) {
		this.audioCount = audioCount;
	}

	public void setVideoCount(long videoCount) {
		this.videoCount = videoCount;
	}
}
