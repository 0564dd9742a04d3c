/*
 * Wraps an in-app billing helper in a state machine that callers poll. start creates the helper,
 * runs its setup, then queries the inventory for the product IDs passed to
 * initWithProductIdentifiers. Each asynchronous callback writes m_purchaseState and m_errorCode,
 * which callers read through isFinished, isSuccess and getErrorCode. launchPurchaseFlow and
 * requestConsume need an earlier start to have succeeded, since they refuse to run while the
 * helper or the inventory is null. A successful consume runs start again with the stored key,
 * which refreshes the inventory. The context is cast to Activity in several places, so it must be
 * one.
 */
package com.calvotor.crankyfoodfriends.android.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvotor.crankyfoodfriends.android.AnalyticsManager;
import com.calvotor.crankyfoodfriends.android.NativeActivitySmap;
import com.calvotor.crankyfoodfriends.android.payment.util.IabHelper;
import com.calvotor.crankyfoodfriends.android.payment.util.IabHelper.OnConsumeFinishedListener;
import com.calvotor.crankyfoodfriends.android.payment.util.IabHelper.OnIabPurchaseFinishedListener;
import com.calvotor.crankyfoodfriends.android.payment.util.IabHelper.OnIabSetupFinishedListener;
import com.calvotor.crankyfoodfriends.android.payment.util.IabHelper.QueryInventoryFinishedListener;
import com.calvotor.crankyfoodfriends.android.payment.util.IabResult;
import com.calvotor.crankyfoodfriends.android.payment.util.Inventory;
import com.calvotor.crankyfoodfriends.android.payment.util.Purchase;
import com.calvotor.crankyfoodfriends.android.payment.util.SkuDetails;

import java.util.List;
import java.util.Map;

/**
 * 課金処理クラス
 * 
 * 課金処理を行うクラス。
 */
public class SKProductsRequest {

    /**
     * State while an operation is pending or none has run; clearState resets to it at the start of
     * each request, so isFinished stays false until a callback or setError changes it.
     */
    public static final int PURCHASE_STATE_NONE = 0;

    public static final int PURCHASE_STATE_SUCCESS = 1;

    /**
     * Set only through setError, which also records m_errorCode.
     */
    public static final int PURCHASE_STATE_ERROR = 2;

    /**
     * 課金処理エラーコード
     */
    public static final int ERROR_IAB_HELPER_INVALID_ARG = -2001;
    /**
     * The negative codes belong to this class; setError also receives helper response codes from
     * the callbacks, so getErrorCode can return either kind.
     */
    public static final int ERROR_IAB_HELPER_CREATE_ERROR = -2002;
    public static final int ERROR_IAB_HELPER_SETUP_ERROR = -2003;

    public static final int ERROR_PURCHASE_INVALID_ARG = -2004;
    public static final int ERROR_PURCHASE_REQUEST_ERROR = -2005;
    
    public static final int ERROR_CONSUME_INVALID_ARG = -2006;
    public static final int ERROR_CONSUME_INVALID_SKU = -2007;
    public static final int ERROR_CONSUME_REQUEST_ERROR = -2008;

    private static final boolean DEBUG = false;

    private static final String LOG_PAYMENT_TAG = "smap Payment";

    private static final String JJ = "<Java> ";

    /**
     * Kept from the last start call so the consume callback can rerun start with the same key.
     */
    String m_base64EncodedPublicKey;

    // ネイティブ側のアクティビティ
    private Context m_native_activity_smap;

    /**
     * Created in start and disposed and nulled in release; null means purchase and consume calls
     * fail with an INVALID_ARG error.
     */
    IabHelper m_paymentIabHelper;

    /**
     * Must be set before start, otherwise start fails with ERROR_IAB_HELPER_INVALID_ARG.
     */
    List<String> m_productIdentifiers;

    /**
     * Assigned only when an inventory query succeeds, so a failed query leaves the previous
     * inventory in place.
     */
    Inventory m_inventory;

    int m_purchaseState;

    /**
     * 0 means no error; clearState resets it.
     */
    private int m_errorCode;

    /**
     * 該当商品の商品情報の問い合わせ処理を実行したときのレスポンス
     */
    QueryInventoryFinishedListener paymentInventoryListener = new QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Failure stores the helper's response code as the error code.
            if (result.isFailure()) {
                // 問い合わせ処理が失敗したとき
                setError(result.getResponse());
            } else {
                // 問い合わせ処理が成功したとき
                m_inventory = inventory;
                // Success is recorded before the analytics loop runs.
                m_purchaseState = PURCHASE_STATE_SUCCESS;

                // Analyticsにイベントを送信
                for (Map.Entry<String, SkuDetails> detailEntry : inventory.getSkuDetailsEntries()) {
                    if (detailEntry != null) {
                        // The SKU from the details entry is used to look up the purchase, so only
                        // items that are both described and owned are sent to analytics, together
                        // with their receipt JSON and signature.
                        Purchase inventoryPurchase = inventory.getPurchase(detailEntry.getValue().getSku());
                        if (inventoryPurchase != null) {
                            AnalyticsManager.logAndroidIAP(detailEntry.getValue().getTitle(), detailEntry.getValue().getDescription(), 
                                    detailEntry.getValue().getPrice(), detailEntry.getValue().getCurrency(), detailEntry.getValue().getSku(), inventoryPurchase.getOriginalJson(), inventoryPurchase.getSignature());
                        }
                    }
                }
            }
        }
    };


    /**
     * OnIabPurchaseFinishedListener 購入完了通知
     */
    OnIabPurchaseFinishedListener mPurchaseFinishedListener = new OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()){
                // 購入処理が失敗したとき
                setError(result.getResponse());
            } else {
                // 購入処理が成功したとき

                // 内部の持っているアイテムを更新する
                if (m_inventory != null) {
                    // Adding the purchase to the cached inventory lets getPurchase, hasPurchase
                    // and requestConsume see it without another query.
                    m_inventory.addPurchase(purchase);
                }

                // SKProductsRequest 処理状態を更新
                m_purchaseState = PURCHASE_STATE_SUCCESS;
            }
        }
    };


    /**
     * 消費処理完了通知
     */
    OnConsumeFinishedListener mConsumeFinishedListener = new OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // On success the callback waits 500 ms on its own thread and then calls start. start
            // resets the state to NONE and re-queries, so a caller polling isFinished sees
            // completion only after the refreshed inventory arrives.
            if (result.isFailure()){
                // 消費処理が失敗したとき
                setError(result.getResponse());
            } else {
                // 消費処理が成功したとき

                // 少し待ってから次の処理に移るようにする
                try {Thread.sleep(500);} catch (Exception e) {}

                // 再度、商品の問い合わせを行う
                start(m_base64EncodedPublicKey);
            }
        }
    };


    /**
     * ctx must be an Activity, because isConnected, launchPurchaseFlow and requestConsume cast it.
     */
    public SKProductsRequest(Context ctx) {

        m_base64EncodedPublicKey = null;
        m_native_activity_smap = ctx;
        m_paymentIabHelper = null;
        m_productIdentifiers = null;
        m_inventory = null;
        m_purchaseState = PURCHASE_STATE_NONE;
        m_errorCode = 0;

        // Helper debug logging follows NativeActivitySmap.GetModeBoolean.
        IabHelper.enableDebugLogging( NativeActivitySmap.GetModeBoolean() );
    }


    /**
     * 処理をキャンセルする
     */
    public void cancel() {
        // Only disposes the helper; m_purchaseState and m_errorCode keep their values.
        release();
    }


    /**
     * 状態をクリアする
     */
    public void clearState() {
        // Called at the start of every request, so a previous error is discarded.
        m_purchaseState = PURCHASE_STATE_NONE;
        m_errorCode = 0;
    }


    /**
     * エラーコードを取得する
     */
    public int getErrorCode() {
        return m_errorCode;
    }


    /**
     * 商品情報リスト
     */
    public Inventory getInventory() {
        return m_inventory;
    }


    /**
     * 購入しているアイテムの情報
     */
    public Purchase getPurchase() {
        // Returns the first owned purchase; when several are owned, the others are reachable only
        // through getInventory.
        if ((m_inventory == null) || (m_inventory.getAllPurchases().size() == 0)) {
            return null;
        } else {
            return m_inventory.getAllPurchases().get(0);
        }
    }


    /**
     * 現在の処理状態
     */
    public int getPurchaseState() {
        return m_purchaseState;
    }


    /**
     * アクティビティ処理結果
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (m_paymentIabHelper != null) {
            // A false result means no helper exists, so the result was not handled here.
            return m_paymentIabHelper.handleActivityResult(requestCode, resultCode, data);
        }

        return false;
    }


    /**
     * 購入しているかどうか
     */
    public boolean hasPurchase() {
        return ((m_inventory != null) && (m_inventory.getAllPurchases().size() != 0));
    }


    /**
     * インスタンスの初期化を行う
     */
    public void initWithProductIdentifiers(List<String> productIdentifiers) {
        // The list reference is stored as given and read by every later start call.
        m_productIdentifiers = productIdentifiers;
    }


    /**
     * ネット接続状態を取得する
     */
    public boolean isConnected() {
        // Every missing piece (context, manager or active network) yields false rather than an
        // exception.
        if (m_native_activity_smap == null) {
            return false;
        }

        // ConnectivityManager を取得する
        ConnectivityManager connectMgr = (ConnectivityManager)((Activity) m_native_activity_smap).getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectMgr == null) {
            return false;
        }

        // ネットワーク接続が確立されているかどうかを確認する
        NetworkInfo network = connectMgr.getActiveNetworkInfo();
        if (network == null) {
            return false;
        } else {
            return network.isConnected();
        }
    }


    /**
     * 処理が完了しているかどうか
     */
    public boolean isFinished() {
        // True for both success and error; check isSuccess to tell them apart.
        return (m_purchaseState != PURCHASE_STATE_NONE);
    }


    /**
     * 処理が成功したかどうか
     */
    public boolean isSuccess() {
        return (m_purchaseState == PURCHASE_STATE_SUCCESS);
    }


    /**
     * 購入手続き開始
     */
    public void launchPurchaseFlow(final String sku, final int requestCode) {

        clearState();

        // All three must come from an earlier successful start; otherwise the state becomes ERROR
        // with ERROR_PURCHASE_INVALID_ARG.
        if ((m_native_activity_smap == null) || (m_inventory == null) || (m_paymentIabHelper == null)) {
            // 処理失敗を設定
            setError(ERROR_PURCHASE_INVALID_ARG);
            return;
        } else {

            try {
                // The result arrives later through mPurchaseFinishedListener; only exceptions
                // thrown while launching map to ERROR_PURCHASE_REQUEST_ERROR.
                m_paymentIabHelper.launchPurchaseFlow((Activity)m_native_activity_smap, sku, requestCode, mPurchaseFinishedListener);
            } catch (Exception e) {

                // 処理失敗を設定
                setError(ERROR_PURCHASE_REQUEST_ERROR);
            }
        }
    }


    /**
     * 関連するデータの開放
     */
    public void release() {

        // Exceptions from dispose are swallowed, so the helper always ends up null.
        try {
            if (m_paymentIabHelper != null) {
                m_paymentIabHelper.dispose();
            }
        } catch (Exception e) {
        }

        m_paymentIabHelper = null;
    }


    /**
     * 消費処理を実行する
     */
    public void requestConsume(String sku) {
        clearState();

        // Checks the same preconditions as launchPurchaseFlow but reports
        // ERROR_CONSUME_INVALID_ARG.
        if ((m_paymentIabHelper == null) || (m_inventory == null) || (m_native_activity_smap == null)) {
            // 処理失敗を設定
            setError(ERROR_CONSUME_INVALID_ARG);
            return;
        }

        // 消費するアイテムの情報を確認
        final Purchase purchase = m_inventory.getPurchase(sku);
        // The SKU is checked against the cached inventory, so an item not owned at the last query
        // gives ERROR_CONSUME_INVALID_SKU without contacting the helper.
        if (purchase == null) {
            setError(ERROR_CONSUME_INVALID_SKU);
            return;
        }

        // 消費処理はUIスレッドで行う
        ((Activity)m_native_activity_smap).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 消費処理開始
                    m_paymentIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (Exception e) {
                    setError(ERROR_CONSUME_REQUEST_ERROR);
                }
            }
        });
    }


    /**
     * エラーを設定する
     */
    public void setError(int errorCode) {
        // Every failure path, including those inside callbacks, goes through here, so ERROR and a
        // code are always set together.
        m_purchaseState = PURCHASE_STATE_ERROR;
        m_errorCode = errorCode;
    }


    /**
     * 問い合わせ処理を行う
     */
    public void start(String base64EncodedPublicKey) {

        // The key is stored before any check, so even a failed start records it for the consume
        // callback.
        m_base64EncodedPublicKey = base64EncodedPublicKey;

        clearState();

        if (m_productIdentifiers == null) {
            setError(ERROR_IAB_HELPER_INVALID_ARG);
            return;
        }

        // 在庫リストを取得する
        try {
            // A new helper is built on every call, including the rerun after a consume.
            m_paymentIabHelper = new IabHelper(m_native_activity_smap, m_base64EncodedPublicKey);
        } catch (Exception e){

            // 処理失敗の設定をして処理を抜ける
            m_paymentIabHelper = null;
            setError(ERROR_IAB_HELPER_CREATE_ERROR);
            return;
        }

        try {
            // Setup completes asynchronously; on success it chains the inventory query, and the
            // true flag also requests SKU details, which the analytics loop in
            // paymentInventoryListener reads.
            m_paymentIabHelper.startSetup(new OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if ( result.isFailure() ){
                        // Error
                        setError(result.getResponse());
                    }else{

                        // The final state is set by paymentInventoryListener, not here.
                        m_paymentIabHelper.queryInventoryAsync(true, m_productIdentifiers, paymentInventoryListener);
                    }
                }
            });
        } catch (Exception e) {
            // 処理失敗時の設定をして処理を抜ける
            setError(ERROR_IAB_HELPER_SETUP_ERROR);
            return;
        }
    }
}
