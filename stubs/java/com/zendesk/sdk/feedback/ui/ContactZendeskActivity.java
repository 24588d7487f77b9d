// Stand-in for Zendesk's ContactZendeskActivity (the form that files a support request). Plain: no
// support service here, the screen shows the subject set in ZendeskConfig.
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.sdk.network.impl.ZendeskConfig;

public class ContactZendeskActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView subject = new TextView(this);
		subject.setPadding(32, 32, 32, 32);
		subject.setText(ZendeskConfig.INSTANCE.getContactConfiguration().getRequestSubject());
		setContentView(subject);
	}
}
