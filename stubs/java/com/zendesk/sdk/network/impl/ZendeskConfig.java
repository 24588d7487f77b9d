// Stand-in for Zendesk's ZendeskConfig (global settings of the Zendesk support SDK).
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;

public enum ZendeskConfig {
	INSTANCE;

	private ZendeskFeedbackConfiguration contactConfiguration;

	public void setContactConfiguration(ZendeskFeedbackConfiguration configuration) {
		contactConfiguration = configuration;
	}

	public ZendeskFeedbackConfiguration getContactConfiguration() {
		return contactConfiguration;
	}
}
