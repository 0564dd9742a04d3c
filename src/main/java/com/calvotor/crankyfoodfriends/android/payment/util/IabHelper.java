/*
 * Wraps the Play In-app Billing v3 service for one-time "inapp" products. startSetup binds the
 * service and stores its interface in mService, which the other calls need, so they may run only
 * after setup reports success; dispose unbinds it. A purchase spans two calls: launchPurchaseFlow
 * opens the Play purchase screen and stores the request code and listener, and the activity's
 * result must then be passed to handleActivityResult, which verifies the signed data and reports
 * once. Inventory queries and consumption run the blocking service calls on new threads and post
 * their results to the main thread through mHandler.
 */
package com.calvotor.crankyfoodfriends.android.payment.util;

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
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Play 課金 (In-app Billing v3) サービスの呼び出しをまとめたヘルパー
 */
public class IabHelper {

    // 課金サービスのレスポンスコード
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Service codes other than these two are passed through unchanged as the result's response.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // ヘルパー自身のエラーコード
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Every helper code is negative, so none equals OK, and IabResult.isFailure treats each one as
     * a failure.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";

    /**
     * Static, so enableDebugLogging switches logging for every helper instance at once.
     */
    private static boolean sDebugLog = false;

    /**
     * The application context is kept, so the service binding does not hold on to an activity that
     * was passed in.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Main-thread handler; the async query and consume calls deliver their listener calls through
     * it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the service connects, and null again after a disconnect or dispose. The purchase,
     * query and consume calls dereference it, so they need setup to have connected.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Only one purchase can be pending at a time; a new launchPurchaseFlow replaces the earlier
     * code and listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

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

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public static void enableDebugLogging(boolean enable) {
        sDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // ServiceConnection callbacks arrive on the main thread, so the listener runs
                // there. It runs again if the service reconnects after a disconnect.
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Result 0 means in-app billing v3 is supported for this package; any other
                    // code goes to the listener as it is.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("setup: " + response);
                listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // Newer Android rejects implicit service intents, so the Play Store package is named
        // explicitly.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that never bound. The listener
            // hears code 3 at once, while still inside startSetup.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    public void dispose() {
        if (mServiceConn != null) {
            // After the first dispose the connection is null, so calling dispose again unbinds
            // nothing.
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // Dropping the pending listener makes a later handleActivityResult return false.
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        try {
            // The empty string is the developer payload. A non-OK code in the bundle ends the flow
            // with a null purchase.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen opens, so handleActivityResult can match the result to this
            // request.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The empty Intent is the fill-in intent, and the zero flags leave the purchase intent
            // unchanged.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            // The listener is cleared so that no later activity result reports this purchase a
            // second time.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
        } catch (RemoteException e) {
            // getBuyIntent throws before anything is stored, so there is nothing to clear here.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception"), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false tells the caller that the result belongs elsewhere or that no purchase
        // is pending, so the caller should handle it itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so each purchase is reported once, even if the listener
        // starts another purchase.
        mPurchaseListener = null;
        // The checks run in this order: cancel gives -1005, any other non-OK activity result gives
        // -1006, and missing data gives -1002. Then come the service's own code, missing data or
        // signature (-1008), a bad signature (-1003) and unparseable JSON (-1002).
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled"), null);
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response"), null);
        } else if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data"), null);
        } else {
            // A result without RESPONSE_CODE counts as OK, as getResponseCode decides.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            logDebug("purchase result: response " + response);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
            } else if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "Missing purchase data"), null);
            } else if (!verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
            } else {
                try {
                    // Only the Purchase constructor can throw JSONException here, since the
                    // listener method declares none, so the listener is called exactly once.
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData, signature));
                } catch (JSONException e) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), null);
                }
            }
        }
        return true;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // A plain thread is used because getPurchases and getSkuDetails block on the service.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    response = queryPurchases(inv);
                    // SKU details are fetched only when requested, and only after the purchases
                    // were read successfully.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, moreSkus);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, "Inventory refresh");
                logDebug(result.toString());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the partly filled inventory is dropped, and the listener gets
                        // null.
                        listener.onQueryInventoryFinished(result, result.isFailure() ? null : inv);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                String token = purchase.getToken();
                // An empty token, which Purchase gives when purchaseToken is missing, fails with
                // -1007 without calling the service.
                if (TextUtils.isEmpty(token)) {
                    response = IABHELPER_MISSING_TOKEN;
                } else {
                    try {
                        // consumePurchase returns its response code directly, not inside a Bundle.
                        response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                    } catch (RemoteException e) {
                        response = IABHELPER_REMOTE_EXCEPTION;
                    }
                }
                final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
                logDebug(result.toString());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // Null asks for the first page; each later page uses the token returned with the previous
        // page.
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Both lists must be present, and entry i of the data list pairs with entry i of the
            // signature list.
            if (dataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    // One bad signature fails the whole query, even though earlier purchases were
                    // already added to the inventory.
                    return IABHELPER_VERIFICATION_FAILED;
                }
                inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
            }
            // A null or empty token ends the paging.
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // Owned SKUs come first, then the entries of moreSkus in order, with duplicates skipped.
        ArrayList<String> skus = new ArrayList<String>(inv.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // サービスは一度に 20 件までしか受け付けない
        for (int start = 0; start < skus.size(); start += 20) {
            Bundle query = new Bundle();
            // With 45 SKUs, the batches are 0-20, 20-40 and 40-45. The sublist is copied because
            // putStringArrayList takes an ArrayList, which subList does not return.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(start, Math.min(start + 20, skus.size()))));
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
            if (detailsList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (String json : detailsList) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * 購入データの署名を公開鍵 (RSA, X.509, Base64) で検証する (SHA1withRSA)
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Any empty input fails verification before the key is parsed.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and parsed on each call. A malformed key or signature lands in
            // the catch and counts as unverified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the purchase JSON exactly as it was
            // received.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("signature check failed: " + e);
            return false;
        }
    }

    private static int getResponseCode(Bundle b) {
        // A null bundle is treated like a bundle without the code. Casting to Number accepts the
        // code whether it is stored as an Integer or a Long.
        Object o = (b == null) ? null : b.get("RESPONSE_CODE");
        // 応答コードが無いときは OK とみなす (Play ストアの仕様)
        return (o == null) ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    private static void logDebug(String msg) {
        if (sDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
