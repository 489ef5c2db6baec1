/*
 * Runs one billing session in a fixed order: startSetup binds the service, and onServiceConnected
 * stores it in mService. Only after that may queryInventoryAsync, launchPurchaseFlow and
 * consumeAsync call the service; before setup, after a disconnect or after dispose, checkSetUp
 * throws. A purchase spans two calls: launchPurchaseFlow stores the request code and listener, and
 * handleActivityResult matches them, clears the listener and builds a Purchase from the result
 * Intent. Listeners run on the main thread, either posted through mUiThread or called from the
 * connection callback.
 */
package com.vellano.IapX.billing_util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The app's side of Google Play's in-app billing (API 3): binds the billing service, asks it for
 * product details and owned purchases, starts its purchase screen for result and reads the purchase
 * from that result, and consumes purchases by token. Service calls are made from the caller's
 * thread; every result goes to its listener later, on the UI thread. Purchase signatures are not
 * checked here: the native side verifies them (VerifyGooglePlayOrder).
 */
public class IabHelper {
    /**
     * Every listener below runs on the main thread. Calls are posted through mUiThread, except
     * setup success, which comes straight from onServiceConnected.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // The billing service's response codes that the helper tells apart.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    /**
     * Both setup failures use this code: a bind that no service accepts, and a bind answered by
     * something that is not a billing service.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own codes.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Used when the service's answer cannot be read: missing or mismatched lists, JSON that
     * Purchase or SkuDetails rejects, or a null purchase result Intent.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String VENDING_PACKAGE = "com.android.vending";

    /**
     * Read from the service's Bundles and from the purchase result Intent; in both places a
     * missing entry counts as OK.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    static final String DETAILS_LIST = "DETAILS_LIST";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private final Context mContext;
    private final Handler mUiThread = new Handler(Looper.getMainLooper());
    private ServiceConnection mServiceConn;
    /**
     * Set by onServiceConnected and cleared on disconnect and on dispose; while it is null,
     * checkSetUp refuses every service call.
     */
    private IInAppBillingService mService;
    /**
     * Once true, a connection that arrives late neither stores the service nor calls the setup
     * listener.
     */
    private boolean mDisposed = false;

    /**
     * Together with mPurchaseListener this marks the purchase flow in progress. A non-null
     * listener is what lets handleActivityResult take a result carrying this code.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The public key is the app's Google Play licence key; it is not used here, as signatures are
     * verified by the native side.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The key argument is dropped; only the context is kept, for binding and for the package
        // name sent with each call.
        mContext = ctx;
    }

    /**
     * Binds the billing service. Setup succeeds once a billing service answers the bind, and fails
     * when none does.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // One setup per helper: a second call while a connection exists, or any call after
        // dispose, throws. After a failed setup mServiceConn is null again, so setup may be
        // retried.
        if (mDisposed || mServiceConn != null) {
            throw new IllegalStateException("IabHelper was already set up or disposed.");
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection arriving after dispose is ignored, and the listener is never
                // called.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } else {
                    // What answered is no billing service: let it go.
                    mContext.unbindService(this);
                    mServiceConn = null;
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service answered the bind."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding stays in place. Until onServiceConnected runs again, checkSetUp
                // throws, and when it does run it calls the setup listener once more.
                mService = null;
            }
        };
        Intent bind = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        if (!mContext.bindService(bind, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // A failed bind is still released.
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
            // Posted rather than called, so the failure reaches the listener after startSetup
            // returns, just as success comes later through onServiceConnected.
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on this device."));
                }
            });
        }
    }

    /** Unbinds the service. Results already on their way still reach their listeners. */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        // With the listener gone, a purchase result arriving later makes handleActivityResult
        // return false.
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /** Owned purchases, and the details of moreSkus when querySkuDetails is set. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Throws IllegalStateException on the caller's thread when setup has not finished; the
        // listener is not called in that case.
        IInAppBillingService service = checkSetUp();
        // Filled as answers are read, but handed to the listener only when the final result is a
        // success.
        final Inventory inv = new Inventory();
        IabResult result;
        try {
            String pkg = mContext.getPackageName();
            Bundle owned = service.getPurchases(API_VERSION, pkg, ITEM_TYPE_INAPP, null);
            int response = responseCode(owned);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                // Missing or mismatched lists are raised as JSONException so that the single catch
                // below reports them as IABHELPER_BAD_RESPONSE.
                if (data == null || signatures == null || data.size() != signatures.size()) {
                    throw new JSONException("purchase lists missing or of different lengths");
                }
                for (int i = 0; i < data.size(); i++) {
                    // A purchase JSON without productId or purchaseToken throws here and ends the
                    // whole query as a bad response.
                    inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                }
            }
            // Details are asked for only after purchases were read, only when querySkuDetails is
            // set, and only when moreSkus holds at least one SKU. With an empty list the result
            // covers purchases alone.
            if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                Bundle ask = new Bundle();
                ask.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(moreSkus));
                Bundle details = service.getSkuDetails(API_VERSION, pkg, ITEM_TYPE_INAPP, ask);
                // The details response replaces the purchases response, so a details failure fails
                // the whole query even though purchases were read.
                response = responseCode(details);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    ArrayList<String> list = details.getStringArrayList(DETAILS_LIST);
                    if (list == null) {
                        throw new JSONException("no DETAILS_LIST");
                    }
                    for (String json : list) {
                        inv.addSkuDetails(new SkuDetails(json));
                    }
                }
            }
            result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refreshed." : "Error refreshing inventory.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad inventory answer: " + e.getMessage());
        }
        final IabResult answer = result;
        post(new Runnable() {
            @Override
            public void run() {
                // On any failure the listener gets null, not a partial inventory.
                listener.onQueryInventoryFinished(answer, answer.isSuccess() ? inv : null);
            }
        });
    }

    /**
     * Asks the service for the purchase screen of sku and starts it for result with requestCode;
     * the outcome comes through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        IInAppBillingService service = checkSetUp();
        IabResult failure;
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = responseCode(buy);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                failure = new IabResult(response, "Unable to buy item " + sku + ".");
            } else {
                PendingIntent screen = buy.getParcelable(BUY_INTENT);
                // Stored before the screen starts so that handleActivityResult can match its
                // result by this request code.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Success is not reported here; the listener is called later from
                // handleActivityResult.
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            // Clearing the listener stops handleActivityResult from taking a stray result with the
            // same request code.
            mPurchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow.");
        }
        postPurchase(listener, failure, null);
    }

    /**
     * Reads the purchase screen's result. Returns false when it is not the result of the purchase
     * flow in progress.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code returns false so the caller passes it on. The same
        // happens for any result once the listener has been cleared.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting, so each purchase flow is reported at most once.
        mPurchaseListener = null;

        // A null Intent is reported as a bad response whatever resultCode says, cancel included.
        if (data == null) {
            postPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in the purchase result."), null);
            return true;
        }
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String json = data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
        // Branches are tried in order. RESULT_CANCELED with RESPONSE_CODE 1 takes the second
        // branch and reports code 1. RESULT_CANCELED with no RESPONSE_CODE counts as OK, takes the
        // third branch and reports BILLING_RESPONSE_RESULT_USER_CANCELED.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                if (json == null || signature == null) {
                    throw new JSONException("no purchase data or signature");
                }
                postPurchase(listener, new IabResult(response, "Success."), new Purchase(json, signature));
            } catch (JSONException e) {
                postPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e.getMessage()), null);
            }
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            postPurchase(listener, new IabResult(response, "Purchase failed."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            postPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled."), null);
        } else {
            postPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result code " + resultCode + "."), null);
        }
        return true;
    }

    /** Consumes the purchase by its token, so that its SKU can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        IInAppBillingService service = checkSetUp();
        IabResult result;
        try {
            // A single service call; the response code comes back as a plain int, not inside a
            // Bundle.
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku() + ".");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku() + ".");
        }
        final IabResult answer = result;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, answer);
            }
        });
    }

    /**
     * Guards every service call. It reads mService only, so it passes while a connection is up and
     * throws before setup, after dispose and after a disconnect.
     */
    private IInAppBillingService checkSetUp() {
        if (mService == null) {
            throw new IllegalStateException("IabHelper is not set up.");
        }
        return mService;
    }

    private static int responseCode(Bundle answer) {
        return answer.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
    }

    private void postPurchase(final OnIabPurchaseFinishedListener listener, final IabResult result, final Purchase purchase) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    private void post(Runnable r) {
        mUiThread.post(r);
    }
}
