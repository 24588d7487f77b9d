/*
 * Drives a dialpad screen that collects a phone number, asks the server for permission to call it,
 * places a PJSUA audio call and shows the call's progress. Typed digits pass through a
 * TextWatcher. It colors a matched country prefix and, after a 500 ms pause, asks the server for
 * the price and the minutes left; during a call it sends each new digit as DTMF. A call starts
 * with requestCall; a "success" answer reaches handleRequestCallResponse, which creates the call.
 * PJSUA state callbacks enter through notifyCallStateFromPjsua, are posted to the handler, and are
 * applied by updateCallStateFromPjsua. currentCall, waitingForHttpResult and preventDoubleHangup
 * together decide whether the call button requests a call, cancels a request or hangs up.
 */
package com.veldatro.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldatro.android.VeldatroMainActivity;
import com.veldatro.android.MyAppObserver;
import com.veldatro.android.MyApplication;
import com.veldatro.android.MyBuddy;
import com.veldatro.android.PjsuaCall;
import com.veldatro.android.R;
import com.veldatro.android.SelectContactActivity;
import com.veldatro.android.SelectDirectionActivity;
import com.veldatro.android.Utils;
import com.veldatro.android.broadcasts.HandlerMsgType;
import com.veldatro.android.commons.CrashlyticsLogger;
import com.veldatro.android.commons.RateItem;
import com.veldatro.android.views.DialpadKeyButton;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Acts as its own dialpad click listener, its own Handler callback and the PJSUA observer, so
 * pjsua events, timer ticks and key presses all end up in this one object.
 */
public class CallFragment extends Fragment implements View.OnClickListener, Handler.Callback, MyAppObserver {

    /**
     * Request code for SelectDirectionActivity; onActivityResult uses it to tell a chosen prefix
     * from a chosen contact.
     */
    private static final int REQUEST_DIRECTION = 101;
    public static final String TAG = "CallFragment";
    /**
     * Created in onCreate with this fragment as callback, so messages posted from pjsua or timer
     * threads are handled on the thread that ran onCreate.
     */
    private Handler handler;
    /**
     * Non-null from the moment a call object is created in handleRequestCallResponse until the
     * DISCONNECTED state clears it; while set, typed digits go out as DTMF and the call button
     * hangs up.
     */
    private PjsuaCall currentCall;
    private VeldatroMainActivity activity;
    private TextView timer;
    private TextView timeLeft;
    private TextView price;
    private MediaPlayer mp;
    private MediaPlayer mpBusy;
    private EditText phone;
    private Button callButton;
    private String clientIp;
    private String softVersion;
    private RootWorkFragment rootWorkFragment;
    private Runnable pendingSearch;
    private TextView selectCountry;
    private LinearLayout callInfo;
    private TextView enterPhoneNumber;
    ImageView selectContact;
    public static int REQUEST_CONTACT = 120;
    ImageView delete;
    private AudioManager audioManager;
    private CallFragment thisFragment;
    private ImageView callfMicrophone;
    private ImageView callfSpeaker;
    /**
     * Future of the one-second call timer started on CONFIRMED; cancelled on disconnect and in
     * onDestroy.
     */
    private ScheduledFuture sheduler;
    /**
     * Single background thread that only produces TICK messages; it is shut down in onDestroy and
     * is not restarted.
     */
    private ScheduledExecutorService timerExecutor = Executors.newSingleThreadScheduledExecutor();
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private Button balance;
    /**
     * Posts the delayed direction lookup; pendingSearch keeps the last posted Runnable so that a
     * newer keystroke can cancel it.
     */
    private Handler delayHandler = new Handler();
    private MyApplication application = MyApplication.getInstance();
    /**
     * True while the call request is in flight; it keeps a second press from sending another
     * request before the server answers.
     */
    private boolean waitingForHttpResult = false;
    /**
     * Set by hangupCall and cleared after 2 s or on DISCONNECTED; while set, repeated hangup
     * requests for the same call are ignored.
     */
    private boolean preventDoubleHangup = false;
    /**
     * Default wake lock level; it is replaced only when the reflective field lookup in
     * onCreateView succeeds.
     */
    private int wakeLockType = 32;
    /**
     * Time of the last accepted country-selector click, compared with elapsedRealtime to drop a
     * second tap within 500 ms.
     */
    private long mLastClickTime = 0;

    // Request tags string used to identify volley request
    private final String REQUEST_TAG_GET_DIRECTION_BY_PHONE = "GET_DIRECTION_BY_PHONE_REQUEST_TAG";
    /**
     * Tag under which every call request is queued, so cancelVolleyRequest can drop a pending one
     * before a new request or on hangup.
     */
    private final String REQUEST_TAG_CALL = "REQUEST_TAG_CALL";

    // Available error codes sent by servers
    public enum CallCodeError {
        /**
         * Constant names are compared case-insensitively with the server's errorCode. Only success
         * and not_enought_funds get their own handling; any other code is looked up as a string
         * resource of the same name.
         */
        unsupported_direction,
        not_enought_funds,
        success,
        free_call_limit_exceed,
        free_direction_notsupported,
        free_personal_call_limit_exceed,
        invalid_phone_number,
        phone_number_is_blocked,
        attempts_exceeded,
        phone_number_is_restricted
    }

    /**
     * Applies three kinds of message: a CallInfo for a state change, a preformatted timer string,
     * and a balance string. When the fragment is not added it returns false and drops the message,
     * so a late tick or state change never touches views that are gone.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (isAdded()) {
            if (message != null && message.what == HandlerMsgType.CALL_STATE) {
                CallInfo ci = (CallInfo) message.obj;
                updateCallStateFromPjsua(ci);
                return true;
            } else if (message.what == HandlerMsgType.TICK) {
                String timeString = (String) message.obj;
                timer.setText(timeString);
                return true;
            } else if (message.what == HandlerMsgType.UPDATE_BALANCE) {
                balance.setText((String) message.obj);
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public void notifyRegState(pjsip_status_code code, String reason, int expiration) {
        Log.d(TAG, "reason: " + reason);
    }

    @Override
    public void notifyIncomingCall(PjsuaCall call) {
    }

    /**
     * Called by pjsua for every call. Events for any call other than currentCall are only logged.
     * For the current call, CallInfo is read here and handed to the handler as a message, so the
     * view updates happen on the handler's thread. A failure to read the info is rethrown
     * unchecked.
     */
    @Override
    public void notifyCallStateFromPjsua(PjsuaCall call) {
        if (currentCall != null && call.getId() == currentCall.getId()) {
            CallInfo ci;

            try {
                ci = call.getInfo();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            Log.d(TAG, "CallInfo : " + ci.getStateText() + " | " + ci.getLastReason());

            Message m = Message.obtain(handler, HandlerMsgType.CALL_STATE, ci);
            m.sendToTarget();
        } else {
            Log.d(TAG, "Notify about call state is skipped for outdated call");
            CrashlyticsLogger.log("Skip pjsua notification, current call is outdated or null");
        }
    }

    @Override
    public void notifyBuddyState(MyBuddy buddy) {
    }

    /**
     * Public entry point for when initialisation completes. The isAdded check covers calls made
     * while the fragment has no views. The test call is offered until it has been answered once.
     */
    public void enableButtonOnInitCompleted() {
        if (isAdded()) {
            balance.setText(MyApplication.getInstance().getUserData().getBalanceAsString());
            callButton.setEnabled(true);
            callButton.setBackgroundColor(getResources().getColor(R.color.btn_state_call));
            if (!application.isCheckTestCall()) {
                showTestCallDialog();
            }
        }
    }

    /**
     * Caches the client IP and app version once; requestCall sends both with every call request.
     * The two MediaPlayers play the tones at the end of a call and are released in onDestroy.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(this);
        thisFragment = this;
        activity = (VeldatroMainActivity) getActivity();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mp = MediaPlayer.create(application, R.raw.busy);
        mpBusy = MediaPlayer.create(application, R.raw.call_busy);
        clientIp = Utils.getLocalIpAddress();
        softVersion = Utils.getSoftVersion(application);
    }

    /**
     * Releases the wake lock in case the fragment leaves while a request or call is still holding
     * it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        displaylock(false);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        CrashlyticsLogger.log("CallFragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_call_dialpad, container, false);
        phone = (EditText) view.findViewById(R.id.phone);
        price = (TextView) view.findViewById(R.id.price);
        selectContact = (ImageView) view.findViewById(R.id.selectContact);
        delete = (ImageView) view.findViewById(R.id.delete);
        timeLeft = (TextView) view.findViewById(R.id.time_left);
        // Found by tag; the menu and balance buttons and the funds dialog all forward to this
        // fragment, so they need it to have been added under that tag.
        rootWorkFragment = (RootWorkFragment) getActivity().
                getSupportFragmentManager().
                findFragmentByTag("RootWorkFragment");

        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootWorkFragment.onActionsButtonClick();
            }
        });

        // keep the soft keyboard away from the dialpad input
        phone.setInputType(InputType.TYPE_NULL);

        balance = (Button) view.findViewById(R.id.balance);
        balance.setText(application.getUserData().getBalanceAsString());
        balance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootWorkFragment.showEarnFragment();
            }
        });

        enterPhoneNumber = (TextView) view.findViewById(R.id.enter_phone_number);
        timer = (TextView) view.findViewById(R.id.timer);
        callInfo = (LinearLayout) view.findViewById(R.id.call_info);

        callButton = (Button) view.findViewById(R.id.call_btn);

        // The bottom-right key is labelled "#", so it inserts "#" like any other key and does not
        // delete.
        fill((DialpadKeyButton) view.findViewById(R.id.one), "1", " ");
        fill((DialpadKeyButton) view.findViewById(R.id.two), "2", "ABC");
        fill((DialpadKeyButton) view.findViewById(R.id.three), "3", "DEF");
        fill((DialpadKeyButton) view.findViewById(R.id.four), "4", "GHI");
        fill((DialpadKeyButton) view.findViewById(R.id.five), "5", "JKL");
        fill((DialpadKeyButton) view.findViewById(R.id.six), "6", "MNO");
        fill((DialpadKeyButton) view.findViewById(R.id.seven), "7", "PQRS");
        fill((DialpadKeyButton) view.findViewById(R.id.eight), "8", "TUV");
        fill((DialpadKeyButton) view.findViewById(R.id.nine), "9", "WXYZ");
        fill((DialpadKeyButton) view.findViewById(R.id.star), "*", " ");
        fill((DialpadKeyButton) view.findViewById(R.id.zero), "0", " ");
        fill((DialpadKeyButton) view.findViewById(R.id.backspace), "#", " ");
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        callfMicrophone = (ImageView) view.findViewById(R.id.callfMicrophone);
        callfSpeaker = (ImageView) view.findViewById(R.id.callfSpeaker);
        callfMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
                checkMicrophone();
            }
        });

        callfSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
                checkSpeakerphone();
            }
        });

        selectCountry = (TextView) view.findViewById(R.id.selCountry);
        selectCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops a second tap within 500 ms so two selector activities are not stacked.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Intent intent = new Intent(application, SelectDirectionActivity.class);
                startActivityForResult(intent, REQUEST_DIRECTION);
            }
        });

        phone.addTextChangedListener(phoneTextWatcher);

        // A number passed in the arguments is shown and priced at once; otherwise the number last
        // saved in onDestroy is restored. Either setText also runs the TextWatcher.
        if (getArguments() != null) {
            String phoneNumber = getArguments().getString("phone");
            phone.setText(phoneNumber);
            getDirectionByPhone(phoneNumber, application.getCookie());
        } else {
            phone.setText(application.getLastPhoneNumber());
        }

        selectContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(application, SelectContactActivity.class);
                startActivityForResult(intent, REQUEST_CONTACT);
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String originalPhone = phone.getText().toString();

                // Deletes the character before the cursor, or the last character when the cursor
                // is at the start. Example: "12345" with the cursor at 3 becomes "12" + "45" =
                // "1245", with the cursor at 2. Text of one character or less is simply cleared.
                if (originalPhone.length() > 1) {
                    int position = phone.getSelectionStart();
                    if (phone.getSelectionStart() > 0) {
                        originalPhone = originalPhone.substring(0, (position - 1)) + originalPhone.substring(position);
                        phone.setText(originalPhone);
                        phone.setSelection(position - 1, position - 1);
                    } else {
                        originalPhone = originalPhone.substring(0, originalPhone.length() - 1);
                        phone.setText(originalPhone);
                        int newPosition = phone.getText().toString().length();
                        if (newPosition > 0) {
                            phone.setSelection(newPosition, newPosition);
                        } else {
                            phone.clearFocus();
                        }
                    }
                } else {
                    phone.setText("");
                    phone.clearFocus();
                }
            }
        });

        // A long press clears the whole number and shows the prompt again in place of the price
        // panel.
        delete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                phone.setText("");
                phone.clearFocus();
                enterPhoneNumber.setVisibility(View.VISIBLE);
                callInfo.setVisibility(View.GONE);
                return true;
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces are removed before the length check, so "123 45" counts as five digits.
                // Numbers of four digits or fewer leave the button doing nothing.
                String phoneNumber = phone.getText().toString().trim().replace(" ", "");

                if (application.getUserData().isUpdateRequired()) {
                    activity.showNeedUpdateDialog();

                } else if (phoneNumber.length() > 4) {
                    if (!Utils.isNetworkConnected(application)) {
                        Utils.showPopupMessage(activity.getString(R.string.no_internet_connection), activity);
                        return;
                    }
                    CrashlyticsLogger.log("Call button is pressed");
                    // First press starts a call request. Any press while a request is pending or a
                    // call exists goes to hangupCall, which cancels the request when there is no
                    // call yet. waitingForHttpResult is cleared when the server answers, the
                    // request fails or it is cancelled.
                    if (currentCall == null && !waitingForHttpResult) {
                        CrashlyticsLogger.logEvent("CallPressed", null);
                        // The wake lock is held from here until the request fails, is cancelled or
                        // the call disconnects.
                        displaylock(true);
                        waitingForHttpResult = true;
                        // Drops any call request still queued before the new one is sent;
                        // requestCall also cancels the direction lookup.
                        application.cancelVolleyRequest(REQUEST_TAG_CALL);
                        requestCall(phoneNumber, application.getCookie(), clientIp, softVersion);
                        callButton.setText(R.string.cancel);
                        balance.setEnabled(false);
                        if (CallFragment.this.isAdded()) {
                            callButton.setBackgroundColor(getResources().getColor(R.color.btn_state_hang));
                        }
                    } else {
                        CrashlyticsLogger.logEvent("HangPressed", null);
                        hangupCall();
                    }
                }
            }
        });

        //setup observer to receive notifications about state changes
        application.getPjsuaApplication().setObserver(this);

        // When initialisation finished before this view was built, the button is enabled here;
        // otherwise the public entry point does it later.
        if (application.isInitCompleted()) {
            enableButtonOnInitCompleted();
        }

        checkSpeakerphone();
        checkMicrophone();

        // Looks the wake lock level up by name through reflection; on any failure the default
        // value in wakeLockType is kept.
        try {
            Field field = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            wakeLockType = field.getInt(null);
        } catch (Throwable ignored) {
        }

        powerManager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        // The lock is only created here; displaylock acquires it and releases it.
        wakeLock = powerManager.newWakeLock(wakeLockType, activity.getLocalClassName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.sidebara));
        }

        return view;
    }

    /**
     * Acquires or releases the wake lock. Any exception is swallowed, so a release when the lock
     * is not held, or before it exists, has no effect.
     */
    private void displaylock(boolean state) {
        try {
            if (state) {
                wakeLock.acquire();
            } else {
                wakeLock.release();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the raised speaker icon while the speakerphone is on and the normal icon otherwise. It
     * reads the live AudioManager state, so the icon follows changes made outside this screen.
     */
    public void checkSpeakerphone() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isSpeakerphoneOn()) {
            callfSpeaker.setImageResource(R.drawable.button_speaker_up);
        } else {
            callfSpeaker.setImageResource(R.drawable.button_speaker);
        }
    }

    /**
     * Shows the raised microphone icon while the microphone is muted and the normal icon
     * otherwise.
     */
    public void checkMicrophone() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isMicrophoneMute()) {
            callfMicrophone.setImageResource(R.drawable.button_microphone_up);
        } else {
            callfMicrophone.setImageResource(R.drawable.button_microphone);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    /**
     * Saves the typed number for the next time the screen opens. If a call is still active, it
     * resets mute and speaker and hangs up, and a hangup failure is only logged. Then it stops the
     * timer, shuts the executor down and releases both players, so none of them can be used
     * afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CrashlyticsLogger.log("CallFragment.onDestroy");
        application.setLastPhoneNumber(phone.getText().toString());
        if (currentCall != null) {
            CrashlyticsLogger.log("CallFragment.onDestroy, going to hang");
            callfSpeaker.setImageResource(R.drawable.button_speaker);
            callfMicrophone.setImageResource(R.drawable.button_microphone);
            audioManager.setMicrophoneMute(false);
            audioManager.setSpeakerphoneOn(false);
            try {
                hangupCall();
            } catch (Throwable e) {
                CrashlyticsLogger.log("CallFragment.onDestroy - failed");
            }
        }
        if (sheduler != null)
            sheduler.cancel(true);
        timerExecutor.shutdownNow();
        mp.release();
        mpBusy.release();
    }

    /**
     * Posts the number, session cookie, client IP and app version to the call-request endpoint
     * under REQUEST_TAG_CALL. A reply goes to handleRequestCallResponse. A network error opens a
     * dialog: "try again" presses the call button again, and cancel goes through hangupCall, which
     * resets the screen when there is no call.
     */
    private void requestCall(final String phone, String cookie, String ip, String version) {
        CrashlyticsLogger.log("Request call to " + phone);

        //cancel previous
        application.cancelVolleyRequest(REQUEST_TAG_CALL);
        // A direction lookup still in flight is dropped so its reply cannot change the price panel
        // once the call has started.
        application.cancelVolleyRequest(REQUEST_TAG_GET_DIRECTION_BY_PHONE);

        // Post params to be sent to the server
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("cookie", cookie);
        params.put("ip", ip);
        params.put("version", version);

        application.doSendRequest("/api/requestFreeCall",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String resp) {
                        handleRequestCallResponse(resp, phone);
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.server_is_unavailable);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // just call new request again
                                callButton.performClick();
                            }
                        });

                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                hangupCall();
                            }
                        });

                        builder.create();
                        builder.show();
                        // Cleared as soon as the dialog is shown, so the retry button's
                        // performClick starts a new request and is not taken as a cancel.
                        waitingForHttpResult = false;
                        displaylock(false);
                        CrashlyticsLogger.log("requestCall http error");
                    }
                },
                params,
                REQUEST_TAG_CALL
        );
    }

    /**
     * Ignored when a call already exists. On "success" an audio-only call is placed to
     * sip:<phone>@<sip server>. Any other code, a response that is not valid JSON, or a call that
     * cannot be placed resets the screen for a new call.
     */
    private void handleRequestCallResponse(String resp, String phone) {
        CrashlyticsLogger.log("handleRequestCallResponse");
        Log.d(TAG, resp);
        if (currentCall == null) {
            String callCode;
            // Parse the json response
            // Response carries an error code and optionally a text describing it
            try {
                JSONObject response = new JSONObject(resp);
                callCode = response.getString("errorCode");
                CrashlyticsLogger.logEvent("ServerRequestCallResponse",
                        Collections.singletonMap("code", callCode));
                if (callCode.equalsIgnoreCase(CallCodeError.success.name())) {
                    // The SIP URI is built from the number as typed and the server address from
                    // the user data, for example "sip:12345678@" followed by that server.
                    String buddy_uri = "sip:" + phone + "@" + application.getUserData().getSipServer();
                    // The call gets id -1 because it does not exist in pjsua yet; currentCall is
                    // set before makeCall, so a state callback fired during makeCall already
                    // matches it.
                    PjsuaCall call = new PjsuaCall(application.getPjsuaApplication().getAccount(), -1);
                    currentCall = call;
                    CallOpParam prm = new CallOpParam();
                    CallSetting opt = prm.getOpt();
                    opt.setAudioCount(1);
                    opt.setVideoCount(0);

                    try {
                        call.makeCall(buddy_uri, prm);
                    } catch (Exception e) {
                        // When placing the call fails, the native call object is freed and
                        // currentCall is cleared before hangupCall, which then takes its no-call
                        // branch and resets the button, balance and wake lock.
                        call.delete();
                        currentCall = null;
                        hangupCall();
                    }

                } else {
                    if (callCode != null && callCode.equalsIgnoreCase(CallCodeError.not_enought_funds.name())) {
                        showNeedEarnDialog();
                    } else if (callCode != null && !callCode.isEmpty()) {
                        if (response.has("arbitraryText") && !response.getString("arbitraryText").isEmpty()) {
                            String abitraryText = response.getString("arbitraryText");
                            Toast.makeText(application, abitraryText, Toast.LENGTH_LONG).show();
                        } else {
                            // The error code is used as a string resource name; for example
                            // "invalid_phone_number" shows the resource of that name. When no such
                            // resource exists, the id is 0 and no toast is shown.
                            final int errorResourceId = getResources().getIdentifier(callCode, "string", activity.getPackageName());
                            final String errorText = errorResourceId == 0 ? "" :
                                    (String) getResources().getText(errorResourceId);
                            if (errorText.length() > 0) {
                                Toast.makeText(application, errorText, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    callButton.setText(R.string.call);
                    callButton.setBackgroundColor(getResources().getColor(R.color.btn_state_call));
                    balance.setEnabled(true);
                    displaylock(false);
                }
                // Cleared only after a success or a handled error code; a JSON failure reaches
                // hangupCall, which clears it itself.
                waitingForHttpResult = false;
            } catch (JSONException e) {
                hangupCall();
            }
        }
    }

    /**
     * OK opens the earn screen through rootWorkFragment; cancel only closes the dialog. Not
     * cancellable by the back button.
     */
    private void showNeedEarnDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.not_enought_funds);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                rootWorkFragment.showEarnFragment();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * CALLING shows the "calling" text and the mute and speaker controls. CONFIRMED switches the
     * button to hang up and starts the timer. DISCONNECTED stops the timer, logs the result, plays
     * a tone and restores the screen for a new call. Other states change nothing here.
     */
    private void updateCallStateFromPjsua(CallInfo ci) {
        Log.d(TAG, "call state: " + ci.getStateText());
        CrashlyticsLogger.log("From pjsua call state: " + ci.getStateText() + "; Last reason: " + ci.getLastReason());
        if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
            timer.setText(R.string.state_calling);
            timer.setVisibility(View.VISIBLE);
            callfMicrophone.setVisibility(View.VISIBLE);
            callfSpeaker.setVisibility(View.VISIBLE);
            callInfo.setVisibility(View.GONE);
        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            callButton.setText(R.string.hangup);
            if (CallFragment.this.isAdded()) {
                callButton.setBackgroundColor(getResources().getColor(R.color.btn_state_hang));
            }

            //start timer
            sheduler = timerExecutor.scheduleAtFixedRate(new Runnable() {
                // Start time is captured when the Runnable is built at CONFIRMED, so the timer
                // counts connected time and not ringing time.
                private final long started = System.currentTimeMillis();

                @Override
                public void run() {
                    int elapsedSeconds = (int) ((System.currentTimeMillis() - started) / 1000);
                    // Hours are dropped: after 3725 s, 3725 % 3600 / 60 = 2 minutes and 3725 % 60
                    // = 5 seconds, so the display shows "02:05".
                    int minutes = elapsedSeconds % 3600 / 60;
                    int seconds = elapsedSeconds % 60;
                    Message msg = Message.obtain(thisFragment.handler, HandlerMsgType.TICK);
                    msg.obj = String.format("%02d:%02d", minutes, seconds);
                    msg.sendToTarget();
                }
            }, 0, 1, TimeUnit.SECONDS);
            timer.setVisibility(View.VISIBLE);
            callfMicrophone.setVisibility(View.VISIBLE);
            callfSpeaker.setVisibility(View.VISIBLE);
            callInfo.setVisibility(View.GONE);
        }

        //if call is disconnected, assign currentCall to null so that outgoing can be started again
        if ((ci.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) &&
                (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)) {
            //stop timer
            if (sheduler != null)
                sheduler.cancel(true);
            saveCallHistory(ci);
            if (currentCall != null) {
                Log.d(TAG, "Deleting current call");
                currentCall = null;
            }
            // The last reason is lowercased, so any SIP reason text containing "busy" plays the
            // busy tone and shows the busy text; every other ending plays the other tone, shows
            // the price panel again and refreshes the balance.
            if (ci.getLastReason().toLowerCase().contains("busy")) {
                mpBusy.start();
                // After the tone ends, mute and speaker are switched off so the next call starts
                // with default audio.
                mpBusy.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        audioManager.setMicrophoneMute(false);
                        audioManager.setSpeakerphoneOn(false);
                    }
                });
                timer.setText(R.string.state_busy);
                timer.setVisibility(View.VISIBLE);
                callInfo.setVisibility(View.GONE);
            } else {
                mp.start();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        audioManager.setMicrophoneMute(false);
                        audioManager.setSpeakerphoneOn(false);
                    }
                });
                timer.setVisibility(View.GONE);
                callInfo.setVisibility(View.VISIBLE);
                activity.updateBalance(handler);
            }
            balance.setEnabled(true);
            callButton.setText(R.string.call);
            // Re-enables the button that hangupCall disabled; until this point a hangup attempt
            // cannot be followed by a new call.
            callButton.setEnabled(true);

            if (CallFragment.this.isAdded()) {
                callButton.setBackgroundColor(getResources().getColor(R.color.btn_state_call));
            }
            callfSpeaker.setImageResource(R.drawable.button_speaker);
            callfMicrophone.setImageResource(R.drawable.button_microphone);
            callfSpeaker.setVisibility(View.GONE);
            callfMicrophone.setVisibility(View.GONE);
            displaylock(false);
            // Cleared here as well as by the 2 s timeout, so the next call's hangup is not
            // ignored.
            preventDoubleHangup = false;
        }
    }

    /**
     * Logs whether the call connected, offers the rating dialog after a connected call of at least
     * 60 s when the app has not been rated, and logs a separate event for the test call.
     */
    private void saveCallHistory(CallInfo ci) {
        int duration = ci.getConnectDuration().getSec();
        boolean wasConnected = duration > 0;
        if (wasConnected) {
            CrashlyticsLogger.logEvent("HangEvent", Collections.singletonMap("success", "yes"));
        } else {
            CrashlyticsLogger.logEvent("HangEvent", Collections.singletonMap("success", "no"));
        }
        if (wasConnected && duration >= 60) {
            if (!application.getUserData().isRatedApp()) {
                showRateDialog(application.getCookie());
            }
        }
        // The remote contact has its "<sip:" removed and is cut at "@". For example
        // "<sip:12345678@host>" becomes "12345678", which matches the number filled in by the test
        // call dialog.
        String phone = ci.getRemoteContact();
        if (phone != null && phone.contains("@")) {
            phone = phone.replace("<sip:", "");
            if (phone.substring(0, phone.indexOf("@")).equalsIgnoreCase("12345678")) {
                CrashlyticsLogger.logEvent("TestCall",
                        Collections.singletonMap("success", duration > 0 ? "yes" : "no"));
            }
        }
    }

    /**
     * Hangs up with 603 Decline. A second call within 2 s, or before the disconnect event clears
     * the flag, does nothing. The call button stays disabled until the DISCONNECTED state enables
     * it again. With no active call, the pending call request is cancelled instead and the screen
     * is made ready for a new call.
     */
    public void hangupCall() {
        CrashlyticsLogger.log("Going to hang call");
        if (currentCall != null && !preventDoubleHangup) {
            CrashlyticsLogger.log("Hanging call");
            preventDoubleHangup = true;
            // Posted on the main handler, so the flag is cleared 2 s later even if no DISCONNECTED
            // event arrives.
            handler.postDelayed(new Runnable() {
                public void run() {
                    preventDoubleHangup = false;
                }
            }, 2000);
            callButton.setText(R.string.call);
            callButton.setBackgroundColor(getResources().getColor(R.color.btn_state_call));
            callButton.setEnabled(false);

            CallOpParam prm = new CallOpParam();
            // Hangs up with status 603 Decline; the state change that follows comes back through
            // notifyCallStateFromPjsua.
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);

            try {
                currentCall.hangup(prm);
            } catch (Exception exception) {
                CrashlyticsLogger.logException(exception);
                // The failure is logged and then rethrown unchecked; onDestroy catches it, but
                // calls from click handlers do not.
                throw new RuntimeException(exception);
            }
        } else if (currentCall == null) { //request was sent, but call isnt initiated
            application.cancelVolleyRequest(REQUEST_TAG_CALL);
            waitingForHttpResult = false;
            callButton.setText(R.string.call);
            callButton.setBackgroundColor(getResources().getColor(R.color.btn_state_call));
            balance.setEnabled(true);
            displaylock(false);
        }
    }

    /**
     * Asks the server for the price and minutes for a number and replaces any lookup still in
     * flight. A reply with "duration" and "price" fills the price panel. A reply that is not valid
     * JSON, and any network error, are ignored and leave the panel as it was.
     */
    private void getDirectionByPhone(final String phone, String cookie) {
        application.cancelVolleyRequest(REQUEST_TAG_GET_DIRECTION_BY_PHONE);

        // Post params to be sent to the server
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("cookie", cookie);

        application.doSendRequest("/api/getDirectionByPhone",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String resp) {
                        try {
                            // phone is the value captured when the lookup was scheduled; an empty
                            // value shows the prompt again in place of the panel.
                            if (phone.length() > 0) {
                                JSONObject response = new JSONObject(resp);
                                int duration = response.getInt("duration");
                                price.setText(response.getString("price") + " credits/min");
                                timeLeft.setText(duration + " min");

                                enterPhoneNumber.setVisibility(View.GONE);
                                callInfo.setVisibility(View.VISIBLE);
                            } else {
                                enterPhoneNumber.setVisibility(View.VISIBLE);
                                callInfo.setVisibility(View.GONE);
                            }
                        } catch (JSONException ex) {

                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                },
                params,
                REQUEST_TAG_GET_DIRECTION_BY_PHONE
        );
    }

    /**
     * Sets the digit and letter labels of one dialpad key and routes its clicks to onClick, which
     * inserts the digit label.
     */
    private void fill(DialpadKeyButton view, String number, String letter) {
        view.setOnClickListener(this);
        TextView numberView = (TextView) view.findViewById(R.id.dialpad_key_number);
        numberView.setText(number);
        TextView lettersView = (TextView) view.findViewById(R.id.dialpad_key_letters);
        lettersView.setText(letter);
    }

    /**
     * Inserts the pressed key's digit at the cursor and not at the end. The insertion runs the
     * TextWatcher, which during a call sends that digit as DTMF.
     */
    @Override
    public void onClick(View view) {
        if (view instanceof DialpadKeyButton) {
            TextView numberView = (TextView) view.findViewById(R.id.dialpad_key_number);
            String num = numberView.getText().toString();

            phone.getText().insert(phone.getSelectionStart(), num);
        }
    }

    /**
     * Rate and never both report to the server through ratedAppRequest, and only rate opens the
     * store. Not now only closes the dialog, so the prompt can appear again after the next long
     * call.
     */
    private void showRateDialog(final String cookie) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.enjoy_free_calling);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ratedAppRequest(cookie, true);
            }
        });
        builder.setNegativeButton(R.string.newer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ratedAppRequest(cookie, false);
            }
        });

        builder.setNeutralButton(R.string.not_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Marks the app as rated once the server answers. If asked to, it opens the store listing,
     * first through the market scheme and, when no activity handles that scheme, through the web
     * page. Errors are ignored, so the rated flag stays unset.
     */
    private void ratedAppRequest(String cookie, final boolean showGooglePlay) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cookie", cookie);

        MyApplication.getInstance().doSendRequest("/api/rateApp",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String resp) {
                        application.getUserData().setRatedApp(true);
                        if (showGooglePlay) {
                            final String appPackageName = application.getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                },
                params,
                null
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A contact result carries the number in "phone" and a direction result carries the prefix
        // in "phonePrefix". Either setText runs the TextWatcher, which prices the new number.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CONTACT) {
                phone.setText(data.getExtras().get("phone").toString());
            } else if (requestCode == REQUEST_DIRECTION) {
                phone.setText(data.getExtras().get("phonePrefix").toString());
            }
        }
    }

    /**
     * Tries the first four characters, then three, two and one, and returns the first that the
     * rates map contains, so the longest known prefix wins. Example: "49151…" tries "4915", "491",
     * "49", "4". Empty input returns null.
     */
    private RateItem searchPhonePrefix(String phone) {
        String value = "";
        int prefixLength = 4;
        if (phone.length() <= 4) {
            prefixLength = phone.length();
        }
        while (prefixLength > 0) {
            value = phone.substring(0, prefixLength);
            prefixLength--;
            if (application.getRatesMap().containsKey(value)) {
                return application.getRatesMap().get(value);
            }
        }
        return null;
    }

    TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The watcher is removed while it rewrites the text, so its own setText and insert do
            // not re-enter it, and it is added back at the end.
            phone.removeTextChangedListener(phoneTextWatcher);
            String p = s.toString();

            RateItem direction = searchPhonePrefix(p);

            int sStart = phone.getSelectionStart();
            if (direction != null) {
                // The matched prefix is put back as a colored span, and the digits after it are
                // inserted unchanged, so the text keeps its value and only gains color.
                Spannable newPrefix = new SpannableString(direction.getPhonePrefix());
                newPrefix.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sidebarb)), 0, newPrefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                phone.setText(newPrefix);

                selectCountry.setText(direction.getName() + " (" + direction.getPhonePrefix() + ")");
                if (p.length() > direction.getPhonePrefix().length()) {
                    phone.getText().insert(direction.getPhonePrefix().length(), p.substring(direction.getPhonePrefix().length()));
                }
                // Keeps the cursor where it was, except that a cursor at 0 or past the rebuilt
                // text moves to the end.
                if (sStart == 0 || sStart >= phone.getText().length()) {
                    phone.setSelection(phone.getText().length());
                } else {
                    phone.setSelection(sStart);
                }
            } else {
                selectCountry.setText(getString(R.string.cf_select_country));
            }
            phone.addTextChangedListener(phoneTextWatcher);

            if (currentCall == null) {
                timer.setVisibility(View.GONE);
            }
        }

        // Sends only the last character of the text, so it assumes the change was a single key
        // added at the end.
        private void sendDtfm(String phone) {
            if (phone.length() > 0) {
                String last = phone.substring(phone.length() - 1);
                Log.d(TAG, "Sending DTMF " + last);
                try {
                    currentCall.dialDtmf(last);
                } catch (Exception exception) {
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any lookup already sent is dropped on each change, so a reply for an older number
            // cannot overwrite the panel.
            application.cancelVolleyRequest(REQUEST_TAG_GET_DIRECTION_BY_PHONE);
            final String phone = s.toString();
            if (currentCall != null) {
                    sendDtfm(phone);
            } else {
                // Numbers of four characters or more schedule a lookup 500 ms later and replace
                // the one scheduled before; shorter numbers hide the panel at once. Without a
                // network connection a popup is shown and nothing is scheduled.
                if (phone.length() >= 4) {
                    if (pendingSearch != null)
                        delayHandler.removeCallbacks(pendingSearch);

                    if (!Utils.isNetworkConnected(application)) {
                        Utils.showPopupMessage(activity.getString(R.string.no_internet_connection), activity);
                        return;
                    }
                    pendingSearch = new Runnable() {
                        @Override
                        public void run() {
                            getDirectionByPhone(phone, application.getCookie());
                        }
                    };
                    delayHandler.postDelayed(pendingSearch, 500);
                } else {
                    callInfo.setVisibility(View.GONE);
                    enterPhoneNumber.setVisibility(View.VISIBLE);
                }

                // An empty field shows the contact picker in place of the delete button. These
                // toggles run only when no call is active.
                if (phone.length() == 0) {
                    delete.setVisibility(View.GONE);
                    selectContact.setVisibility(View.VISIBLE);
                } else {
                    delete.setVisibility(View.VISIBLE);
                    selectContact.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Both buttons mark the test call as handled, so the dialog is not offered again. OK fills in
     * the test number and presses the call button, which then needs a network connection and sends
     * a normal call request.
     */
    private void showTestCallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.test_call_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                application.setCheckTestCall(true);

                phone.setText("12345678");
                callButton.performClick();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do not ask again
                application.setCheckTestCall(true);
                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();
    }
}
