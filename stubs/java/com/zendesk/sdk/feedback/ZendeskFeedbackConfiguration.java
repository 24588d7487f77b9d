// Stand-in for Zendesk's ZendeskFeedbackConfiguration (what a new support request is filed with).
package com.zendesk.sdk.feedback;

public interface ZendeskFeedbackConfiguration {
	String getRequestSubject();
}
