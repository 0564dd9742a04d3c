package com.calvotor.crankyfoodfriends.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.calvotor.crankyfoodfriends.android.NativeActivitySmap;
import com.calvotor.crankyfoodfriends.android.Start;
import com.calvotor.crankyfoodfriends.android.payment.util.IabHelper;
import com.calvotor.crankyfoodfriends.android.payment.util.IabResult;
import com.calvotor.crankyfoodfriends.android.payment.util.Purchase;
import com.calvotor.crankyfoodfriends.android.payment.util.SkuDetails;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.billing.BillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class SKProductsRequestTest {
    // Not a key: no key exists anywhere, so no signature can verify.
    private static final String KEY = "no-key";

    private NativeActivitySmap activity;
    private SKProductsRequest request;

    @Before
    public void setUp() throws Exception {
        BillingStandIn store = Start.host();
        store.addProduct("stone_10", "10 stones", "A bag", "$0.99", "USD");
        store.addProduct("stone_50", "50 stones", "A sack", "$3.99", "USD");
        activity = Robolectric.buildActivity(NativeActivitySmap.class).create().start().resume().get();
        // The activity's request is private: reach it as the engine (JNI) does.
        Field f = NativeActivitySmap.class.getDeclaredField("ProductsRequest");
        f.setAccessible(true);
        request = (SKProductsRequest) f.get(activity);
    }

    private void await() throws Exception {
        // Start.until runs the main looper, where the request's background work reports, and fails
        // after 10 s.
        Start.until(request::isFinished);
    }

    private void startStore() throws Exception {
        // startStore sets the ids before start; requestsBeforeAStartAreRefused calls start without
        // them and gets an error.
        request.initWithProductIdentifiers(Arrays.asList("stone_10", "stone_50"));
        request.start(KEY);
        await();
        assertTrue(request.isSuccess());
    }

    @Test
    public void storeListsProductsAndTheUnpaidAnswerCancelsThePurchase() throws Exception {
        startStore();
        List<String> seen = new ArrayList<String>();
        for (java.util.Map.Entry<String, SkuDetails> e : request.getInventory().getSkuDetailsEntries()) {
            SkuDetails d = e.getValue();
            seen.add(d.getSku() + " " + d.getTitle() + " " + d.getPrice() + " " + d.getCurrency());
        }
        assertEquals(Arrays.asList("stone_10 10 stones $0.99 USD", "stone_50 50 stones $3.99 USD"), seen);
        assertFalse(request.hasPurchase());
        assertNull(request.getPurchase());

        request.launchPurchaseFlow("stone_10", 1001);
        ShadowActivity.IntentSenderRequest sent = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(1001, sent.requestCode);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BillingStandIn.PURCHASE_ACTION, screen.getAction());
        assertEquals("stone_10", screen.getStringExtra("sku"));
        // The request stays unfinished until a result for 1001 arrives.
        assertFalse(request.isFinished());
        // A cancelled result carrying the unpaid answer ends in the error state with the
        // user-cancelled code.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, BillingStandIn.unpaidAnswer());
        assertEquals(SKProductsRequest.PURCHASE_STATE_ERROR, request.getPurchaseState());
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, request.getErrorCode());
    }

    @Test
    public void requestsBeforeAStartAreRefused() {
        // Without startStore, start, purchase and consume are each refused with a different
        // invalid-argument code, and the purchase state ends as error.
        request.start(KEY);
        assertEquals(SKProductsRequest.ERROR_IAB_HELPER_INVALID_ARG, request.getErrorCode());
        request.launchPurchaseFlow("stone_10", 1001);
        assertEquals(SKProductsRequest.ERROR_PURCHASE_INVALID_ARG, request.getErrorCode());
        request.requestConsume("stone_10");
        assertEquals(SKProductsRequest.ERROR_CONSUME_INVALID_ARG, request.getErrorCode());
        assertEquals(SKProductsRequest.PURCHASE_STATE_ERROR, request.getPurchaseState());
    }

    @Test
    public void otherResultsUnverifiedPurchasesAndUnownedConsumesFail() throws Exception {
        startStore();
        request.launchPurchaseFlow("stone_10", 1001);
        // A result for another request code, 1002, is not handled and leaves the purchase pending.
        assertFalse(request.handleActivityResult(1002, Activity.RESULT_OK, new Intent()));
        assertFalse(request.isFinished());

        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"stone_10\",\"purchaseToken\":\"t1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        // The matching result is handled, but with no real key the signature cannot verify, so the
        // purchase is not kept.
        assertTrue(request.handleActivityResult(1001, Activity.RESULT_OK, paid));
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, request.getErrorCode());
        assertFalse(request.hasPurchase());

        request.requestConsume("stone_10");
        // With no purchase kept, consuming stone_10 fails as an invalid sku.
        assertEquals(SKProductsRequest.ERROR_CONSUME_INVALID_SKU, request.getErrorCode());
    }

    @Test
    public void connectionFollowsTheNetworkAndReleaseUnbinds() throws Exception {
        startStore();
        assertTrue(request.isConnected());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // isConnected follows the active network, so a null network makes it false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(request.isConnected());

        request.release();
        // release unbinds exactly one service connection, and a purchase afterwards is refused as
        // an invalid argument.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        request.launchPurchaseFlow("stone_10", 1001);
        assertEquals(SKProductsRequest.ERROR_PURCHASE_INVALID_ARG, request.getErrorCode());
    }

    @Test
    public void verifiedPurchaseIsKeptAndAConsumeQueriesTheStoreAgain() throws Exception {
        startStore();
        request.clearState();
        Purchase bought = new Purchase("{\"productId\":\"stone_10\",\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl");
        // The listener is called directly, as after a successful purchase, which bypasses
        // handleActivityResult, where verification fails without a key.
        request.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), bought);
        assertTrue(request.isSuccess());
        assertEquals("stone_10", request.getPurchase().getSku());

        // The store does not own the token, so its consume answers 8, "not owned".
        request.requestConsume("stone_10");
        await();
        // The error code is the store's own response code, 8, rather than one of the request's
        // constants.
        assertEquals(8, request.getErrorCode());

        // A successful consume callback leaves the request unfinished: more background work must
        // report before it succeeds and the purchase is gone.
        request.mConsumeFinishedListener.onConsumeFinished(bought, new IabResult(0, "Consumed"));
        assertFalse(request.isFinished());
        await();
        assertTrue(request.isSuccess());
        assertFalse(request.hasPurchase());
    }
}
