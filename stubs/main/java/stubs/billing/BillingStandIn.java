// A stand-in for the Play store billing service, answering unpaid: its payment screen never takes
// payment, so no purchase is made here; only a test's own addPurchase call puts one in.
package stubs.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStandIn extends IInAppBillingService.Stub {
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final Map<String, String> catalog = new LinkedHashMap<String, String>();   // sku -> details JSON
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>(); // token -> {JSON, signature}

    public BillingStandIn(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, String title, String description, String price, String currency) throws JSONException {
        catalog.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("description", description).put("price", price).put("price_currency_code", currency).toString());
    }

    public synchronized void addPurchase(String purchaseJson, String signature) throws JSONException {
        owned.put(new JSONObject(purchaseJson).getString("purchaseToken"), new String[] {purchaseJson, signature});
    }

    /** What the store's payment screen answers with: the user did not pay. Deliver it with RESULT_CANCELED. */
    public static Intent unpaidAnswer() {
        return new Intent().putExtra("RESPONSE_CODE", 1);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return (apiVersion == 3 && "inapp".equals(type)) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        // The type argument is ignored here, unlike the Play store, which returns only SKUs of the
        // asked type.
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalog.containsKey(sku)) {
                details.add(catalog.get(sku));
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        if (!catalog.containsKey(sku)) {
            b.putInt("RESPONSE_CODE", 4); // item unavailable
            return b;
        }
        // The data names the SKU, so each SKU's screen is a PendingIntent of its own.
        Intent screen = new Intent(PURCHASE_ACTION, Uri.fromParts("sku", sku, null)).putExtra("sku", sku);
        b.putInt("RESPONSE_CODE", 0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, 0));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type and continuation token are ignored, and the bundle has no
        // INAPP_PURCHASE_ITEM_LIST or INAPP_CONTINUATION_TOKEN, unlike the Play store, which lists
        // the owned SKUs and pages long results.
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] p : owned.values()) {
            data.add(p[0]);
            signatures.add(p[1]);
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return (owned.remove(purchaseToken) != null) ? 0 : 8;
    }
}
