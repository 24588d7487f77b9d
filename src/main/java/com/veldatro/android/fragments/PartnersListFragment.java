/*
 * Builds the earn screen: a list of reward sources whose taps open a Tapjoy, Fyber or AdApps
 * offerwall, rate the app, share a referral text or check in with the server. onCreate connects to
 * Tapjoy and prepares its video placement. onCreateView builds the partner list, wires the clicks
 * and connects to AdApps, and that connection may remove the Ad-apps entry again. Reward and
 * dismissal callbacks ask the activity to refresh the balance with this fragment's handler, and
 * the new value comes back through handleMessage. showProgress and showList swap the spinner and
 * the list on the UI thread while the Tapjoy offerwall loads.
 */
package com.veldatro.android.fragments;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.veldatro.android.VeldatroMainActivity;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.Utils;
import com.veldatro.android.adapters.PartnerListAdapter;
import com.veldatro.android.broadcasts.HandlerMsgType;
import com.veldatro.android.commons.Partner;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.prisarel.offerwall.AdApps;
import org.prisarel.offerwall.listeners.AAConnectListener;
import org.prisarel.offerwall.listeners.AARewardListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Earn screen listing offerwalls and reward actions. As a Handler.Callback, it receives balance
 * messages with what HandlerMsgType.UPDATE_BALANCE and shows them on the balance button.
 */
public class PartnersListFragment extends Fragment implements Handler.Callback {
    public static final String TAG = "PartnersListFragment";
    /**
     * Request code sent with the Fyber offerwall intent to startActivityForResult.
     */
    public static int OFFERWALL_REQUEST_CODE = 5689;
    public static int VIDEO_REQUEST_CODE = 5789;
    /**
     * Set to the last offerwall intent from fyberRequestCallback, and reset to null when no offer
     * is available or the request fails.
     */
    private Intent fyberOfferwallIntent = null;
    private MyApplication application = MyApplication.getInstance();
    private VeldatroMainActivity activity;
    private RootWorkFragment rootWorkFragment;
    private ListView lvMain;
    private ProgressBar progress;
    /**
     * Created again on every Tapjoy offerwall tap by callShowOffers.
     */
    private TJPlacement offerwallPlacement;
    /**
     * Created in connectToTapjoy during onCreate; showDirectPlayContent reads it and so depends on
     * onCreate having run.
     */
    private TJPlacement directPlayPlacement;
    private Button balance;

    /**
     * Bound to this fragment as its callback and handed to the activity's balance tasks, so their
     * results arrive in handleMessage.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (VeldatroMainActivity) getActivity();
        // The handler is set before connectToTapjoy so that the listeners registered there find it
        // when they fire.
        handler = new Handler(this);
        connectToTapjoy();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_partners_list, container, false);

        // Looked up by tag each time the view is built; the menu click needs a fragment tagged
        // RootWorkFragment to be present.
        this.rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");
        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootWorkFragment.onActionsButtonClick();
            }
        });
        balance = (Button) view.findViewById(R.id.balance);
        // The cached balance appears at once, and the updateBalance call below replaces it through
        // the handler.
        balance.setText(application.getUserData().getBalanceAsString());
        this.balance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.updateBalance(handler);
            }
        });
        // A fresh balance is requested each time the view is built, in addition to taps on the
        // balance button.
        activity.updateBalance(handler);
        lvMain = (ListView) view.findViewById(R.id.lvPartners);
        // Order matters: Tapjoy is at index 0, Fyber at 1 and, when enabled, Ad-apps at 2, the
        // index hidePartnerByIndex(2) relies on. The capacity of 5 is only an initial size, since
        // up to six entries can be added.
        List<Partner> partners = new ArrayList<>(5);
        partners.add(new Partner("Tapjoy", R.drawable.partners_tapjoy, Partner.PartnerAction.TAPJOY_OFFERWALL));
        partners.add(new Partner("Fyber", R.drawable.partners_fyber, Partner.PartnerAction.FYBER_OFFERWALL));
        //hide AD-Apps button if ad-apps is disabled for the user
        if (application.getUserData().isAdAppsEnabled()) {
            partners.add(new Partner("Ad-apps", R.drawable.partner_adapps, Partner.PartnerAction.PRISAREL_OFFERWALL));
        }
        //hide Rate-us button if user is taped it earlier
        if (!application.getUserData().isRatedApp()) {
            partners.add(new Partner(getActivity().getResources().getString(R.string.rate_us), R.drawable.ic_rate_us, Partner.PartnerAction.RATE_US));
        }
        partners.add(new Partner(getActivity().getResources().getString(R.string.share), R.drawable.partners_shared, Partner.PartnerAction.SHARE));
        partners.add(new Partner(getActivity().getResources().getString(R.string.checkin), R.drawable.partner_checkin, Partner.PartnerAction.CHECK_IN));

        final PartnerListAdapter adapter = new PartnerListAdapter(getContext(), R.layout.list_item_partners, partners);
        lvMain.setAdapter(adapter);
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry is read from the adapter by position, so it matches what is on screen
                // after earlier removals.
                Partner p = (Partner) lvMain.getAdapter().getItem(position);
                switch (p.getAction()) {
                    case PRISAREL_OFFERWALL:
                        // The AdApps reward callback only starts a balance refresh; the coin count
                        // it receives is not used.
                        AdApps.showOfferwall(PartnersListFragment.this.getContext(), new AARewardListener() {
                            @Override
                            public void onOfferCompleted(int coins) {
                                activity.updateBalance(handler);
                            }
                        });
                        break;
                    case FYBER_OFFERWALL:
                        // The Fyber request is asynchronous, and fyberRequestCallback opens the
                        // offerwall once offers arrive. The application object serves as the
                        // context.
                        OfferWallRequester.create(fyberRequestCallback).request(PartnersListFragment.this.application);
                        break;
                    case TAPJOY_OFFERWALL:
                        callShowOffers();
                        break;
                    case TAPJOY_VIDEO:
                        showDirectPlayContent();
                        break;
                    case CHECK_IN:
                        checkin();
                        break;
                    case RATE_US:
                        rateUs();
                        // The rate entry is removed straight away. rateUs also sets the rated
                        // flag, so the entry is not added when the list is built again.
                        adapter.remove(p);
                        adapter.notifyDataSetChanged();
                        break;
                    case SHARE:
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shared_subject));
                        // The share text places the user's referral id in the format string.
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_message, application.getUserData().getReferalId()));
                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                        break;
                }
            }
        });
        progress = (ProgressBar) view.findViewById(R.id.progress);
        view.findViewById(R.id.instruction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInstruction();
            }
        });
        // Called after the adapter is set, because its callbacks may remove an entry from that
        // adapter.
        connectToAdApps();
        return view;
    }

    /**
     * The checks run in order. No content gives one message, content that is available but not yet
     * loaded gives another, and only loaded content is shown.
     */
    private void showDirectPlayContent() {
        if (directPlayPlacement.isContentAvailable()) {
            if (directPlayPlacement.isContentReady()) {
                directPlayPlacement.showContent();
            } else {
                Utils.showPopupMessage(activity.getString(R.string.direct_play_video_not_ready), activity);
            }
        } else {
            Utils.showPopupMessage(activity.getString(R.string.no_direct_play_video_to_show), activity);
        }
    }

    /**
     * Always creates a new video placement. If the SDK is not connected, it connects first and
     * requests content only on success. If the SDK is already connected, it requests content at
     * once.
     */
    public void connectToTapjoy() {
        Log.i("PartnersListFragment", "connectToTapjoy: " + Tapjoy.isConnected());
        directPlayPlacement = Tapjoy.getPlacement("video_unit", new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {

            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {

            }

            @Override
            public void onContentReady(TJPlacement tjPlacement) {

            }

            @Override
            public void onContentShow(TJPlacement tjPlacement) {

            }

            @Override
            public void onContentDismiss(TJPlacement tjPlacement) {

            }

            @Override
            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

            }

            @Override
            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
                // This placement is eligible for rewards. Add the reward to the user's balance.
                Log.d("VeldatroMainActivity", "see handler:" + String.valueOf(handler));
                // A reward on the video placement starts the activity's balance update with this
                // fragment's handler.
                activity.startUpdateBalanceTask(handler);
            }
        });
        if (!Tapjoy.isConnected()) {
            Hashtable<String, Object> connectFlags = new Hashtable<>();

            // The user id is "new_" followed by the Base64 of the cookie, the separator "_,_" and
            // the current time in milliseconds, so each fresh connect produces a different id.
            // With Base64.DEFAULT the encoding ends with a line break, and that break stays in the
            // id.
            String userId = "new_" +
                    new String(Base64.encode((application.getCookie() + "_,_" + System.currentTimeMillis()).getBytes(), Base64.DEFAULT));
            // Sent as the user id option in the connect flags.
            connectFlags.put("TJC_OPTION_USER_ID", userId);
            String tapjoySDKKey = "YOUR_TAPJOY_SDK_KEY";
            Tapjoy.onActivityStart(activity);
            Tapjoy.connect(this.application, tapjoySDKKey, connectFlags, new TJConnectListener() {
                @Override
                public void onConnectSuccess() {
                    Log.i("PartnersListFragment", "connectToTapjoy onConnectSuccess ");
                    directPlayPlacement.requestContent();
                    // The video listener is set on the SDK as a whole, not on the placement, and
                    // only after a connect made here. When the SDK was already connected, this
                    // method does not set it.
                    Tapjoy.setVideoListener(new TJVideoListener() {
                        @Override
                        public void onVideoStart() {
                            Log.i("PartnersListFragment", "video has started");
                        }

                        @Override
                        public void onVideoError(int status) {
                            Log.i("PartnersListFragment", "there was an error with the video: " + status);
                        }

                        @Override
                        public void onVideoComplete() {
                            Log.i("PartnersListFragment", "video has completed");
                            // A completed video also starts a balance refresh, separate from the
                            // placement's reward callback.
                            activity.startUpdateBalanceTask(handler);
                        }
                    });
                }

                @Override
                public void onConnectFailure() {
                    // On failure only a log line is written and no video content is requested.
                    Log.i("PartnersListFragment", "connectToTapjoy onConnectFailure ");
                }
            });
        } else {
            directPlayPlacement.requestContent();
        }
    }

    /**
     * Shows the spinner, then creates a new offerwall placement and requests its content. The
     * spinner stays until showList runs, which happens on failure, on an empty result, or when the
     * content is shown or dismissed or a purchase or reward request arrives.
     */
    private void callShowOffers() {
        showProgress();
        offerwallPlacement = Tapjoy.getPlacement("offerwall_unit", new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement placement) {
                // A success that has content does nothing here; onContentReady shows it next.
                if (!placement.isContentAvailable()) {
                    Utils.showPopupMessage("No Offerwall content available", PartnersListFragment.this.activity);
                    showList();
                }
            }

            @Override
            public void onRequestFailure(TJPlacement placement, TJError error) {
                Utils.showPopupMessage("Error: " + error.message, activity);
                showList();
            }

            @Override
            public void onContentReady(TJPlacement placement) {
                TapjoyLog.i("PartnersListFragment", "onContentReady for placement " + placement.getName());
                // Content is shown as soon as it is ready, with no further tap.
                placement.showContent();
            }

            @Override
            public void onContentShow(TJPlacement placement) {
                TapjoyLog.i("PartnersListFragment", "onContentShow for placement " + placement.getName());
                showList();
            }

            @Override
            public void onContentDismiss(TJPlacement placement) {
                TapjoyLog.i("PartnersListFragment", "onContentDismiss for placement " + placement.getName());
                // Each dismissal starts a balance update, so the button shows the server's value
                // after the offerwall closes.
                activity.startUpdateBalanceTask(handler);
                showList();
            }

            @Override
            public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String offerId) {
                showList();
            }

            @Override
            public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
                Log.d("VeldatroMainActivity", "see handler:" + String.valueOf(handler));
                activity.startUpdateBalanceTask(handler);
                showList();
            }
        });
        offerwallPlacement.requestContent();
    }

    /**
     * Connects with the session cookie and the fixed argument "4". On zero offers or on failure,
     * the Ad-apps entry is removed by position, guarded by the same enabled flag that decided
     * whether it was added.
     */
    public void connectToAdApps() {
        String cookie = this.application.getCookie();
        AdApps.connect(getContext(), cookie, "4", new AAConnectListener() {

            @Override
            public void onConnectSuccess(int size) {
                //size is the number of offers available
                // the Ad-apps entry sits at index 2 only when it was added to the list
                if (size == 0 && application.getUserData().isAdAppsEnabled()) {
                    hidePartnerByIndex(2);
                }
            }

            @Override
            public void onConnectFailure() {
                if (application.getUserData().isAdAppsEnabled()) {
                    hidePartnerByIndex(2);
                }
            }

        });
    }

    /**
     * Removes by position from the adapter's current contents. For example, if the rate entry was
     * tapped and removed first, it sat after index 2, so index 2 still holds Ad-apps.
     */
    private void hidePartnerByIndex(int index) {
        Partner p = (Partner) lvMain.getAdapter().getItem(index);
        ((PartnerListAdapter) lvMain.getAdapter()).remove(p);
        ((PartnerListAdapter) lvMain.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Wrapped in runOnUiThread, as showList is, so both can be called from SDK callbacks as well
     * as from clicks.
     */
    private void showProgress() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.VISIBLE);
                lvMain.setVisibility(View.GONE);
            }
        });
    }

    private void showList() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
                lvMain.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Created along with the fragment instance, so one callback serves every Fyber request made
     * from this screen.
     */
    final RequestCallback fyberRequestCallback = new RequestCallback() {
        // Called when offers are available.
        @Override
        public void onAdAvailable(Intent intent) {
            PartnersListFragment.this.fyberOfferwallIntent = intent;
            Log.d("PartnersListFragment", "Offers are available");
            // The offerwall opens as soon as offers arrive, tagged with OFFERWALL_REQUEST_CODE.
            startActivityForResult(PartnersListFragment.this.fyberOfferwallIntent, OFFERWALL_REQUEST_CODE);
        }

        // Called when there are no offers available.
        @Override
        public void onAdNotAvailable(AdFormat adFormat) {
            PartnersListFragment.this.fyberOfferwallIntent = null;
            Log.d("PartnersListFragment", "No ad available");
        }

        // Called when there is an error with the networking request.
        @Override
        public void onRequestError(RequestError requestError) {
            PartnersListFragment.this.fyberOfferwallIntent = null;
            Log.d("PartnersListFragment", "Something went wrong with the request: " + requestError.getDescription());
        }
    };

    /**
     * Runs on the looper of the thread that created the handler, which is the thread that ran
     * onCreate.
     */
    @Override
    public boolean handleMessage(Message message) {
        boolean result = false;
        // UPDATE_BALANCE marks a balance string in obj. Any other message returns false, so it stays
        // unconsumed for other handlers.
        if (message.what == HandlerMsgType.UPDATE_BALANCE) {
            String balanceAsString = (String) message.obj;
            balance.setText(balanceAsString);
            result = true;
        }
        return result;
    }

    /**
     * Builds a cancelable dialog with the earn instructions and a single OK button that only
     * dismisses it.
     */
    public void showInstruction() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.earn_text_instruction);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create();
        builder.show();
    }


    /**
     * Sends the reward request with no listeners, so its reply is ignored, and sets the rated flag
     * locally before the store opens. The store app is tried first. If no activity can handle that
     * intent, the web store page for the same package is opened.
     */
    public void rateUs() {
        Map<String, String> params = new HashMap<>();
        params.put("cookie", this.application.getCookie());
        this.application.doSendRequest("/api/rateAppAndReward", null, null, params, TAG);
        this.application.getUserData().setRatedApp(true);
        final String appPackageName = application.getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Posts a check-in with the session cookie. A reply with result true carries the new balance,
     * which is stored and shown, followed by a message and a short sound. Result false shows the
     * refusal message, and a network error shows the no-connection message.
     */
    public void checkin() {
        Map<String, String> params = new HashMap<>();
        params.put("cookie", this.application.getCookie());
        this.application.doSendRequest("/api/checkin", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String resp) {
                        Log.d(TAG, resp);
                        try {
                            JSONObject response = new JSONObject(resp);
                            boolean result = response.getBoolean("result");
                            if (result) {
                                // The server's balance replaces the local value rather than being
                                // added to it. For example, {"result":true,"balance":120} sets the
                                // balance to 120.
                                application.getUserData().setBalance(response.getInt("balance"));
                                balance.setText(application.getUserData().getBalanceAsString());
                                Utils.showPopupMessage(activity.getString(R.string.checkin_true), activity);
                                MediaPlayer mp = MediaPlayer.create(activity, R.raw.money);
                                // Released once played, so each check-in frees its player.
                                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        mediaPlayer.release();
                                    }
                                });
                                mp.start();
                            } else {
                                Utils.showPopupMessage(activity.getString(R.string.checkin_false), activity);
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing "result" or "balance" key is logged and
                            // changes nothing.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.showPopupMessage(activity.getString(R.string.no_internet_connection), activity);

                    }
                }, params,
                null);
    }
}
