/*
 * Static helpers that send log lines, exceptions and analytics events to Crashlytics and its
 * Answers component. log and logException swallow every exception.
 */
package com.veldatro.android.commons;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.EventAttributes;

import java.util.Map;

public class CrashlyticsLogger {

    public static void log(String msg) {
        // The message also goes to logcat under the tag CrashlyticsLogger before Crashlytics is
        // called.
        try {
  
            Log.i("CrashlyticsLogger",msg);
            Crashlytics.getInstance().core.log(msg);
        }catch (Exception e) {

        }

    }


    public static void logException(Exception e) {
    	try {
			Crashlytics.getInstance().core.logException(e); 
		} catch (Exception ex) {
		}
    	
    }

    /**
     * Event logging is not wrapped in try, so failures here reach the caller. A null map sends the
     * event with no attributes.
     */
    public static void logEvent(String eventName, Map<String,String> attributes) {
    	EventAttributes answerAttributes = new EventAttributes();
    	if(attributes!=null){
        	for(Map.Entry<String, String> entry : attributes.entrySet()) {
        		answerAttributes.put(entry.getKey(), entry.getValue());
        	}
        	Answers.getInstance().logEvent(eventName, answerAttributes);
    	}else{
        	Answers.getInstance().logEvent(eventName);
    	}
    }
}
