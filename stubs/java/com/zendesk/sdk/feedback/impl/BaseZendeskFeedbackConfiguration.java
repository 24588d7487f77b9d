// Stand-in for Zendesk's BaseZendeskFeedbackConfiguration (base class apps extend to give the
// subject of a support request).
package com.zendesk.sdk.feedback.impl;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;

public abstract class BaseZendeskFeedbackConfiguration implements ZendeskFeedbackConfiguration {
}
