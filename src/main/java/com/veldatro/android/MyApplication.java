/*
 * Process-wide application object that creates the SIP stack wrapper and a Volley request queue,
 * restores persisted flags from private shared preferences, and starts loading the rate list at
 * startup. Other classes reach it through the static instance, and server calls such as the rate
 * and direction lookups go through doSendRequest as POSTs to the SERVER base. Contacts load on a
 * background thread into a volatile list and a concurrent map. Rates arrive on the Volley response
 * callback and fill a list plus a map keyed by phone prefix.
 */
package com.veldatro.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.veldatro.android.commons.ContactItem;
import com.veldatro.android.commons.ContactsWork;
import com.veldatro.android.commons.CrashlyticsLogger;
import com.veldatro.android.commons.RateItem;
import com.veldatro.android.commons.RatesJsonParser;
import com.veldatro.android.commons.UserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MyApplication extends Application{
	public static String SERVER = "https://voip-server.example";

	private static MyApplication instance;

	/**
	 * Returns null until onCreate has run.
	 */
	public static synchronized MyApplication getInstance() {
		return instance;
	}

	private PjsuaApplication pjsuaApplication;
	public PjsuaApplication getPjsuaApplication() {
		return pjsuaApplication;
	}
	
	private SharedPreferences prefs;
	private RequestQueue volleyRequstQueue;
	private String referrer;
	private String userId;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("VeldatroMainActivity", "onCreate MyApplication");
		CrashlyticsLogger.log("MyApplication.onCreate");
		pjsuaApplication = new PjsuaApplication();

		volleyRequstQueue = Volley.newRequestQueue(this);
		// Set only after the request queue exists, so code that gets the instance can send
		// requests at once.
		instance = this;

		androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// The field's initial false is the default when the key was never written.
		bonusReceived = prefs.getBoolean("bonusReceived", bonusReceived);
		referrer = prefs.getString("referrer", "");

		userId = prefs.getString("userId", "");

		checkTestCall = prefs.getBoolean("checkTestCall", false);

		// Must come after the queue is created, because the request is added to volleyRequstQueue.
		reloadRatesList();
	}

	/**
	 * Fills the static deviceId and serial; until this runs, getTelephonyDeviceId and getSerial
	 * return null. API 26 and later uses getImei and Build.getSerial, older versions the older
	 * telephony and Build fields.
	 */
	public void initDeviceAndSerial() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			deviceId = telephonyManager.getImei();
			serial = Build.getSerial();
		} else {
			deviceId = telephonyManager.getDeviceId();
			serial = Build.SERIAL;
		}
	}

	private boolean bonusReceived;
	/**
	 * Checks only that the userId key exists, so any stored value, an empty string included,
	 * counts as authorized.
	 */
	public boolean isUserAuthorized() {
		return prefs.contains("userId");
	}
	public boolean isBonusReceived() {
		return bonusReceived;
	}
	public void setBalanceReceivedToTrue() {
		bonusReceived = true;
		prefs.edit().putBoolean("bonusReceived", true).commit();
	}

	private String softVersion = "";
	
	/**
	 * Increments a persisted counter and returns the new value: the first call on a fresh install
	 * returns 1, then 2, 3 and so on.
	 */
	public int getSupportTicketId() {
		int id = prefs.getInt("supportTicketId", 0);
		id++;
		prefs.edit().putInt("supportTicketId", id).commit();
		return id;
	}

	/**
	 * An empty softVersion means not yet loaded, so after a lookup failure the method returns an
	 * empty string and tries again on the next call.
	 */
	public String getSoftVersion() {
		if (!"".equals(softVersion)) return softVersion;
		Context ctx = getApplicationContext();
		PackageInfo pInfo = null;
		try {
			pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			softVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 

		return softVersion;
	}

	
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	Log.d("VeldatroMainActivity", "onLowMemory MyApplication");
    }
    
    @Override
    public void onTerminate() {
    	super.onTerminate();
    	Log.d("VeldatroMainActivity", "onTerminate MyApplication");
    }

    /**
     * Volatile so a list assigned by the background fetch in requestContacts is seen by other
     * threads; it starts as an immutable empty list.
     */
    private volatile List<ContactItem> contacts = Collections.emptyList();
    private Map<String, ContactItem> contactsMap = new ConcurrentHashMap<String, ContactItem>();

    public List<ContactItem> getContacts() {
    	return contacts;
    }
    
    public void setContacts(List<ContactItem> contacts) {
    	this.contacts = contacts;
    }
    
    private List<RateItem> rateItems = new ArrayList<RateItem>();
    private Map<String, RateItem> ratesMap = new HashMap<String, RateItem>();
    
    public List<RateItem> getRates() {
    	return rateItems;
    }
    
    public Map<String, RateItem> getRatesMap() {
		return ratesMap;
	}
    
    private String androidId;
    private static String deviceId;
    private static String serial;
    private UserData userData = new UserData();
    private String lastPhoneNumber = "";
    private int bonusForRefInstall;
    private int bonusForRefSpent;
    private boolean initCompleted;

    public String getAndroidId() {
    	return androidId;
    }
    
    /**
     * Uses the stored user id when non-empty, otherwise derives a value from the Android ID: an
     * androidId of abc gives free_mobile_abc.
     */
    public String getCookie() {
    	return (userId != null && !userId.isEmpty()) ? userId :  ("free_mobile_" + androidId);
    }
    
    public UserData getUserData() {
    	return userData;
    }
    
	/**
	 * Returns at once; the new thread queries device contacts only when the current list is null
	 * or empty, then indexes each contact in contactsMap by its first phone number, so a later
	 * contact with the same first number replaces the earlier entry.
	 */
	public void requestContacts() {
		Thread dataFetcher = new Thread(new Runnable() {
			@Override
			public void run() {
				List<ContactItem> list = getContacts();
				if (list == null || list.isEmpty()) {
					instance.contacts = ContactsWork.queryContactInfo(instance);
					for (ContactItem item : instance.contacts) {
						contactsMap.put(item.getPhoneNumbers().get(0), item);
					}
				}
			}
		});
		dataFetcher.start();		
	}
	
	public Map<String, ContactItem> getContactsMap() {
		return contactsMap;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
		// An empty referrer updates only the field; the stored value stays as it was.
		if (!this.referrer.isEmpty()) {
			prefs.edit().putString("referrer", referrer).commit();
		}
	}

	public int getBonusForRefInstall() {
		return bonusForRefInstall;
	}

	public void setBonusForRefInstall(int bonusForRefInstall) {
		this.bonusForRefInstall = bonusForRefInstall;
	}

	public int getBonusForRefSpent() {
		return bonusForRefSpent;
	}

	public void setBonusForRefSpent(int bonusForRefSpent) {
		this.bonusForRefSpent = bonusForRefSpent;
	}
	
	public String getLastPhoneNumber() {
		return lastPhoneNumber;
	}

	public void setLastPhoneNumber(String lastPhoneNumber) {
		this.lastPhoneNumber = lastPhoneNumber;
	}
	/**
	 * Errors are only printed; a successful response is passed to reloadRates, which keeps only
	 * the first list it parses.
	 */
	public void reloadRatesList() {
		Response.Listener<String> successListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String resp) {
				reloadRates(resp);
			}
		};
		Response.ErrorListener errorResponse = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};

		doSendRequest("/api/veldatro-countries", successListener, errorResponse, null, null);
	}
	
	private void reloadRates(String resp) {
		try {
			// Once rates are loaded, later responses are ignored; a parse failure leaves the list
			// empty so the next reload can fill it.
			if (rateItems.isEmpty()) {
				RatesJsonParser parser = new RatesJsonParser();
				rateItems = parser.parseRates(new JSONArray(resp));
				for (RateItem item : rateItems) {
					// Keyed by phone prefix; when two items share a prefix, the later one wins.
					ratesMap.put(item.getPhonePrefix(), item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Listeners are called by Volley, which delivers on the main thread by default. The path gets
	 * a leading slash if it lacks one, so api/x is sent to SERVER + "/api/x".
	 */
	public void doSendRequest(String url, final Response.Listener<String> successListener, final Response.ErrorListener errorListener, final Map<String,String> params, String tag) {

		if (!url.startsWith("/")) {
			url = "/" + url;
		}
		StringRequest request = new StringRequest(Request.Method.POST, SERVER + url, successListener, errorListener) {
			@Override
			protected Map<String,String> getParams() throws com.android.volley.AuthFailureError {
				// With null params, Volley's default is used, which sends no form body.
				return params == null ? super.getParams() : params;
			};
		};
		// 3000 ms initial timeout, up to 2 retries, multiplier 1.0; Volley adds timeout times
		// multiplier after each timeout, so the three attempts wait 3000, 6000 and 12000 ms.
		request.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 1.0F));
		// Only tagged requests can later be dropped through cancelVolleyRequest.
		if (tag != null) {
			request.setTag(tag);
		}
		volleyRequstQueue.add(request);
	}

	public void cancelVolleyRequest(String tag) {
		volleyRequstQueue.cancelAll(tag);		
	}

	private Map<String, String> paymentAmountToName = new HashMap<String, String>();
	
	public Map<String, String> getPaymentAmountToName() {
		return paymentAmountToName;
	}

	private boolean checkTestCall;

	/**
	 * Kept in memory for getCookie and in preferences, where the key's presence marks the user as
	 * authorized.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
		prefs.edit().putString("userId", userId).commit();
	}
	public boolean isInitCompleted() {
		return initCompleted;
	}
	public void setInitCompleted(boolean initCompleted) {
		this.initCompleted = initCompleted;
	}
	
	public static String getTelephonyDeviceId() {
		return deviceId;
	}
	
	public static String getSerial() {
		return serial;
	}

	public boolean isCheckTestCall() {
		return checkTestCall;
	}

	public void setCheckTestCall(boolean checkTestCall) {
		this.checkTestCall = checkTestCall;
		prefs.edit().putBoolean("checkTestCall", checkTestCall).commit();
	}

	public void saveCodecToStorage(String codecId) {
		prefs.edit().putString("codecId", codecId).commit();
	}

	public String getCodecFromStorage() {
		return prefs.getString("codecId", null);
	}
}
