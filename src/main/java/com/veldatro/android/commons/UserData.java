/*
 * Mutable holder for the account state: the balance in credits, SIP connection settings, the codec
 * name, a referral id and several feature flags. Every field is read and written through plain
 * getters and setters with no checks. The String fields start as null, except referalId, which
 * starts as an empty string.
 */
package com.veldatro.android.commons;

public class UserData {

	/**
	 * A whole number of credits, formatted by getBalanceAsString.
	 */
	private int balance = 0;
	
	private String sipServer;
	private String sipLogin;
	private String sipPassword;
	/**
	 * The port is kept as text, not as a number.
	 */
	private String sipPort;
	private boolean updateRequired;
	private boolean ratedApp;
	/**
	 * Starts as "" rather than null, so callers can use it before any value is set.
	 */
	private String referalId = "";
	private boolean walletEnabled;
    private boolean moneybookersEnabled;
    private boolean adAppsEnabled;
    private boolean enableCallRecording;
	
	private String codec;

	public int getBalance() {
		return balance;
	}
	public void setBalance(int balance) {
		this.balance = balance;
	}
	public String getSipServer() {
		return sipServer;
	}
	public void setSipServer(String sipServer) {
		this.sipServer = sipServer;
	}
	public String getSipLogin() {
		return sipLogin;
	}
	public void setSipLogin(String sipLogin) {
		this.sipLogin = sipLogin;
	}
	public String getSipPassword() {
		return sipPassword;
	}
	public void setSipPassword(String sipPassword) {
		this.sipPassword = sipPassword;
	}
	public String getSipPort() {
		return sipPort;
	}
	public void setSipPort(String sipPort) {
		this.sipPort = sipPort;
	}
	public boolean isUpdateRequired() {
		return updateRequired;
	}
	public void setUpdateRequired(boolean updateRequired) {
		this.updateRequired = updateRequired;
	}
	public boolean isRatedApp() {
		return ratedApp;
	}
	public void setRatedApp(boolean ratedApp) {
		this.ratedApp = ratedApp;
	}
	public String getReferalId() {
		return referalId;
	}
	public void setReferalId(String referalId) {
		this.referalId = referalId;
	}
	
	public String getBalanceAsString() {
		// A balance of 250 gives "250 CREDITS".
		return this.balance + " CREDITS";
	}
	public boolean isWalletEnabled() {
		return walletEnabled;
	}
	public void setWalletEnabled(boolean walletEnabled) {
		this.walletEnabled = walletEnabled;
	}
	public String getCodec() {
		return codec;
	}
	public void setCodec(String codec) {
		this.codec = codec;
	}

    public boolean isMoneybookersEnabled() {
        return moneybookersEnabled;
    }

    public void setMoneybookersEnabled(boolean moneybookersEnabled) {
        this.moneybookersEnabled = moneybookersEnabled;
    }

	@Override
	public String toString() {
		// The output leaves out adAppsEnabled and enableCallRecording.
		return "UserData{" +
				"balance=" + balance +
				", sipServer='" + sipServer + '\'' +
				", sipLogin='" + sipLogin + '\'' +
				", sipPassword='" + sipPassword + '\'' +
				", sipPort='" + sipPort + '\'' +
				", updateRequired=" + updateRequired +
				", ratedApp=" + ratedApp +
				", referalId='" + referalId + '\'' +
				", walletEnabled=" + walletEnabled +
				", moneybookersEnabled=" + moneybookersEnabled +
				", codec='" + codec + '\'' +
				'}';
	}

    public void setAdAppsEnabled(boolean adAppsEnabled) {
        this.adAppsEnabled = adAppsEnabled;
    }

    public boolean isAdAppsEnabled() {
        return adAppsEnabled;
    }

    public boolean isEnableCallRecording() {
        return enableCallRecording;
    }

    public void setEnableCallRecording(boolean enableCallRecording) {
        this.enableCallRecording = enableCallRecording;
    }
}
