/*
 * Starts Google Play billing two ways in onCreate, through the BillingProcessor and by binding the
 * in-app billing service directly, and adds RootWorkFragment on first launch. A login or register
 * response stores the user id and calls init, which requests the user data; handleUserDataResponse
 * copies it into UserData and the application, then asks for permissions, starts SIP and marks
 * init as completed. Purchases arrive either through onProductPurchased or as a raw
 * REQUEST_GOOGLE_WALLET result in onActivityResult, and both are reported to the backend by
 * sendGooglePurchase. Balance refreshes can run once or as six delayed repeats on
 * balanceTaskHandler.
 */
package com.veldatro.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.veldatro.android.broadcasts.HandlerMsgType;
import com.veldatro.android.commons.BuyItem;
import com.veldatro.android.commons.CrashlyticsLogger;
import com.veldatro.android.commons.EmptyVolleyErrorListener;
import com.veldatro.android.commons.UserData;
import com.veldatro.android.fragments.CallFragment;
import com.veldatro.android.fragments.RootWorkFragment;
import com.veldatro.android.listeners.OnBackPressedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;

/**
 * The launcher activity. It hosts RootWorkFragment, loads the user's data and starts SIP in init(),
 * refreshes the balance and runs Google Play billing for the payment screens.
 */
public class VeldatroMainActivity extends FragmentActivity implements BillingProcessor.IBillingHandler {

	public static final String TAG = "VeldatroMainActivity";
	/**
	 * Matched in onRequestPermissionsResult, so results of other permission requests are ignored
	 * there.
	 */
	private static final int REQUEST_PERMISSIONS = 100;
	/**
	 * The request code the older GoogleWalletFragment starts its purchase flow with.
	 */
	public static final int REQUEST_GOOGLE_WALLET = 1001;
	/**
	 * Any entry other than READ_PHONE_STATE is handled as the contacts permission in
	 * onPermissionGranted, so an added permission would also trigger requestContacts.
	 */
	private static final String[] PERMISSIONS = {
			android.Manifest.permission.READ_PHONE_STATE,
			android.Manifest.permission.READ_CONTACTS
	};

	private MyApplication application = MyApplication.getInstance();
	/**
	 * Created in onCreate and released in onDestroy; the other methods use it without a null
	 * check.
	 */
	private BillingProcessor billingProcessor;
	/**
	 * Null until the binding connects and again after it disconnects, so callers of the getter
	 * must allow for null.
	 */
	private IInAppBillingService googleWalletBillingService;
	/**
	 * Product ids named by the backend's user data.
	 */
	private ArrayList<String> googleProducts = new ArrayList<String>();
	/**
	 * Posts to the main looper, so the delayed balance refreshes run on the UI thread; onDestroy
	 * removes every pending one.
	 */
	private Handler balanceTaskHandler = new Handler(Looper.getMainLooper());

	private ServiceConnection googleWalletConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the raw binder in the AIDL proxy that the older purchase flow calls.
			googleWalletBillingService = IInAppBillingService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			googleWalletBillingService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate VeldatroMainActivity");
		setContentView(R.layout.activity_main);

		// No licence key: the processor gets none.
		billingProcessor = new BillingProcessor(this, null, this);
		Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Makes the intent explicit to the Play Store package; bindService rejects implicit
		// service intents on Android 5.0 and later.
		billingIntent.setPackage("com.android.vending");
		bindService(billingIntent, googleWalletConnection, Context.BIND_AUTO_CREATE);

		// On recreation the fragment manager restores RootWorkFragment by itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new RootWorkFragment(), RootWorkFragment.TAG)
					.commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Pending refreshes are dropped first, so none runs against a destroyed activity.
		balanceTaskHandler.removeCallbacksAndMessages(null);
		billingProcessor.release();
		if (googleWalletBillingService != null) {
			unbindService(googleWalletConnection);
		}
		super.onDestroy();
	}

	public void handleRegisterResponse(String resp) {
		// The sign-up bonus is now received on this device; later registrations report it.
		application.setBalanceReceivedToTrue();
		application.setUserId(resp);
		init();
	}

	public void handleLoginResponse(String resp) {
		application.setUserId(resp);
		init();
	}

	/**
	 * Shows the call screen at once. Its call button stays disabled until the user's data has
	 * arrived and SIP is up.
	 */
	public void init() {
		// Looked up by the tag onCreate added it under.
		RootWorkFragment rootWorkFragment = (RootWorkFragment) getSupportFragmentManager().findFragmentByTag(RootWorkFragment.TAG);
		rootWorkFragment.showCallFragment();

		Map<String, String> params = new HashMap<String, String>();
		params.put("cookie", application.getCookie());
		params.put("version", application.getSoftVersion());
		application.doSendRequest("/api/get-user-data", new Response.Listener<String>() {
			@Override
			public void onResponse(String resp) {
				handleUserDataResponse(resp);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only a message is shown: init is not retried and initCompleted is not set, so
				// the user data stays unloaded.
				Utils.showPopupMessage(getString(R.string.no_internet_connection), VeldatroMainActivity.this);
			}
		}, params, null);
	}

	/**
	 * "null" means the backend does not know the cookie, so the user has to register or log in.
	 */
	private void handleUserDataResponse(String resp) {
		// Sends the user to registration instead of starting SIP.
		if (resp == null || resp.equalsIgnoreCase("null")) {
			((RootWorkFragment) getSupportFragmentManager().findFragmentByTag(RootWorkFragment.TAG)).showRegistryFragment();
			return;
		}
		UserData userData = application.getUserData();
		try {
			// A missing key or a value of the wrong type throws JSONException at that point, and
			// the UserData fields already set before it keep their new values.
			JSONObject json = new JSONObject(resp);
			userData.setBalance(json.getInt("balance"));
			userData.setSipServer(json.getString("sipServer"));
			userData.setSipLogin(json.getString("sipLogin"));
			userData.setSipPassword(json.getString("sipPassword"));
			userData.setSipPort(json.getString("sipPort"));
			userData.setUpdateRequired(json.getBoolean("updateRequired"));
			userData.setRatedApp(json.getBoolean("ratedApp"));
			userData.setWalletEnabled(json.getBoolean("walletEnabled"));
			userData.setMoneybookersEnabled(json.getBoolean("moneybookersEnabled"));
			userData.setAdAppsEnabled(json.getBoolean("adAppsEnabled"));
			userData.setEnableCallRecording(json.getBoolean("enableCallRecording"));
			userData.setReferalId(json.getString("referalId"));
			userData.setCodec(json.getString("codec"));
			application.setBonusForRefInstall(json.getInt("bonusForRefInstall"));
			application.setBonusForRefSpent(json.getInt("bonusForRefSpent"));

			JSONObject amounts = json.getJSONObject("paymentAmounts");
			// Cleared before refilling so amounts the backend no longer sends do not remain; each
			// key is an amount string mapped to its display name.
			application.getPaymentAmountToName().clear();
			Iterator<String> keys = amounts.keys();
			while (keys.hasNext()) {
				String amount = keys.next();
				application.getPaymentAmountToName().put(amount, amounts.getString(amount));
			}
			JSONArray products = json.getJSONArray("googleProducts");
			// Refilled the same way; getSkuDetailsList asks the store only about these ids.
			googleProducts.clear();
			for (int i = 0; i < products.length(); i++) {
				googleProducts.add(products.getString(i));
			}
		} catch (JSONException e) {
			CrashlyticsLogger.logException(e);
			Utils.showPopupMessage(getString(R.string.server_is_unavailable), this);
			return;
		}

		// Runs only after the whole response has parsed; on a JSONException the method returns
		// before permissions, SIP or the completed flag.
		askForPermissions();
		startSip(userData);
		application.setInitCompleted(true);
		CallFragment callFragment = (CallFragment) getSupportFragmentManager().findFragmentByTag(CallFragment.TAG);
		// The call screen may have been replaced by now, so the button is enabled only if its
		// fragment is still found.
		if (callFragment != null) {
			callFragment.enableButtonOnInitCompleted();
		}
		if (userData.isUpdateRequired()) {
			showNeedUpdateDialog();
		}
	}

	/**
	 * A codec the user picked in settings wins over the backend's.
	 */
	private void startSip(UserData userData) {
		String codec = application.getCodecFromStorage();
		// A null stored codec means the user never picked one.
		if (codec == null) {
			codec = userData.getCodec();
		}
		// Written back so UserData holds the codec actually passed to pjsua.
		userData.setCodec(codec);
		PjsuaApplication pjsuaApplication = application.getPjsuaApplication();
		// The port comes as a string, e.g. "5060" becomes 5060.
		pjsuaApplication.init(Integer.parseInt(userData.getSipPort()), codec);

		AccountConfig accountConfig = new AccountConfig();
		// For login L and server S the id is "sip:L@S" and the registrar "sip:S".
		accountConfig.setIdUri("sip:" + userData.getSipLogin() + "@" + userData.getSipServer());
		accountConfig.getRegConfig().setRegistrarUri("sip:" + userData.getSipServer());
		// Realm "*" lets these credentials answer a challenge from any realm; data type 0 marks
		// the password as plain text.
		accountConfig.getSipConfig().getAuthCreds().add(
				new AuthCredInfo("digest", "*", userData.getSipLogin(), 0, userData.getSipPassword()));
		pjsuaApplication.createAccount(accountConfig);
	}

	/**
	 * Permissions already granted are used at once, the others are asked for.
	 */
	private void askForPermissions() {
		List<String> missing = new ArrayList<String>();
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
				onPermissionGranted(permission);
			} else {
				missing.add(permission);
			}
		}
		if (!missing.isEmpty()) {
			// Only the missing permissions are requested; the answer comes back through
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_PERMISSIONS) {
			// grantResults is parallel to permissions; an interrupted request can deliver empty
			// arrays, and then nothing is granted here.
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					onPermissionGranted(permissions[i]);
				}
			}
		}
	}

	private void onPermissionGranted(String permission) {
		if (permission.equals(android.Manifest.permission.READ_PHONE_STATE)) {
			application.initDeviceAndSerial();
		} else {
			application.requestContacts();
		}
	}

	public void showNeedUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.main_update_required);
		builder.setPositiveButton(R.string.main_update, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					// Opens the store app; if no app handles market links, the fallback opens the
					// web page instead.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * The handler, when given, gets the new balance text as message UPDATE_BALANCE.
	 */
	public void updateBalance(final Handler handler) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("cookie", application.getCookie());
		application.doSendRequest("/api/get-balance", new Response.Listener<String>() {
			@Override
			public void onResponse(String resp) {
				try {
					// On malformed JSON the balance is left as it was and no message is posted.
					application.getUserData().setBalance(new JSONObject(resp).getInt("balance"));
				} catch (JSONException e) {
					CrashlyticsLogger.logException(e);
					return;
				}
				if (handler != null) {
					// The message's what is UPDATE_BALANCE and its obj the balance already
					// formatted as text.
					Message.obtain(handler, HandlerMsgType.UPDATE_BALANCE,
							application.getUserData().getBalanceAsString()).sendToTarget();
				}
			}
		}, new EmptyVolleyErrorListener(), params, null);
	}

	/**
	 * Ad rewards can reach the backend late, so the balance is asked for every 10 seconds over
	 * the next minute.
	 */
	public void startUpdateBalanceTask(final Handler handler) {
		// Posts runs at 10 000, 20 000 and so on up to 60 000 ms; each call queues six more, so
		// two calls close together send twelve requests.
		for (int i = 1; i <= 6; i++) {
			balanceTaskHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateBalance(handler);
				}
			}, i * 10000);
		}
	}

	public void hideKeyboard() {
		// Null when no view has focus, and then there is no keyboard to hide.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root_frame);
		// The fragment shown in root_frame handles back itself when it implements the listener;
		// otherwise the activity's default back runs.
		if (fragment instanceof OnBackPressedListener) {
			((OnBackPressedListener) fragment).onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	public BillingProcessor getGoogleBillingProcessor() {
		return billingProcessor;
	}

	/**
	 * Empty until billing is initialized.
	 */
	public List<SkuDetails> getSkuDetailsList() {
		List<SkuDetails> details = null;
		// The store is not queried until billing is initialized and the backend has named
		// products.
		if (billingProcessor.isInitialized() && !googleProducts.isEmpty()) {
			details = billingProcessor.getPurchaseListingDetails(googleProducts);
		}
		// A null answer from the store becomes an empty list so callers can iterate without
		// checks.
		return details != null ? details : new ArrayList<SkuDetails>();
	}

	public IInAppBillingService getGoogleWalletBillingService() {
		return googleWalletBillingService;
	}

	public List<BuyItem> getBuyItems() {
		List<BuyItem> items = new ArrayList<BuyItem>();
		for (SkuDetails details : getSkuDetailsList()) {
			// The store's product id becomes the item's sku, which the purchase flow is later
			// given.
			items.add(new BuyItem(details.productId, details.title, details.priceText));
		}
		return items;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The BillingProcessor gets the first look; a result it handles skips the older path.
		if (billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		// A cancelled or failed wallet result, and any other request code, falls through to super.
		if (requestCode == REQUEST_GOOGLE_WALLET && resultCode == RESULT_OK) {
			try {
				JSONObject purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
				// The payload sent with the purchase carries the backend order id, so it is passed
				// on as orderId.
				sendGooglePurchase(purchase.getString("productId"), purchase.getString("developerPayload"),
						purchase.getString("purchaseToken"));
			} catch (JSONException e) {
				CrashlyticsLogger.logException(e);
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {
		sendGooglePurchase(productId, details.purchaseInfo.purchaseData.developerPayload, details.purchaseToken);
	}

	@Override
	public void onPurchaseHistoryRestored() {
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
		// Only logged; the user gets no message here.
		CrashlyticsLogger.log("Billing error " + errorCode);
	}

	@Override
	public void onBillingInitialized() {
	}

	/**
	 * orderId is the backend's own order, given to the store as the developer payload. Once the
	 * backend has credited the purchase it is consumed, so the product can be bought again; the
	 * older GoogleWalletFragment consumes its own purchases before its next one.
	 */
	private void sendGooglePurchase(final String productId, String orderId, String purchaseToken) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("cookie", application.getCookie());
		params.put("productId", productId);
		params.put("orderId", orderId);
		params.put("purchaseToken", purchaseToken);
		application.doSendRequest("/api/google-wallet-purchase", new Response.Listener<String>() {
			@Override
			public void onResponse(String resp) {
				try {
					JSONObject response = new JSONObject(resp);
					String result = response.getString("result");
					// Only "success" carries a new balance; "already_processed" means the backend
					// credited this purchase earlier, so it is still consumed, while any other
					// result leaves it unconsumed.
					if (result.equals("success")) {
						application.getUserData().setBalance(response.getInt("balance"));
					}
					if (result.equals("success") || result.equals("already_processed")) {
						billingProcessor.consumePurchase(productId);
					}
				} catch (JSONException e) {
					CrashlyticsLogger.logException(e);
				}
			}
		}, new EmptyVolleyErrorListener(), params, null);
	}
}
