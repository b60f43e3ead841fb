/*
 * Background service whose work handler only logs a start message under the audit tag each time an
 * intent arrives.
 */
package com.bradarix.client3;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class SendAuditIntentService extends IntentService {

	final String TAG = "audit";
	
	public SendAuditIntentService() {
		super("SendAuditIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Log.i(TAG, "Intent Service started");
		
	}

}
