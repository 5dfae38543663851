// Stand-in for the Play Store's billing service behind IInAppBillingService: nothing can be paid on
// this host. It describes the products of its catalogue (set by a run, as a store console would),
// holds no purchase unless a run adds one with addPurchase, and consumes only purchases it holds.
// Its buy intent opens its purchase screen, which takes no payment and answers that nothing was bought.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalBillingService extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    private final Map<String, String[]> purchases = new LinkedHashMap<>(); // token -> sku, data, signature

    /** The store runs in the app's process on this host: its purchase screen is started from this context. */
    public LocalBillingService(Context context) {
        this.context = context;
    }

    /** Adds a product to the catalogue, with its price in micros of the currency. */
    public synchronized void addProduct(String sku, String title, String description, long priceMicros, String currency) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", "inapp");
            details.put("price", String.format(java.util.Locale.US, "%.2f %s", priceMicros / 1_000_000.0, currency));
            details.put("price_amount_micros", String.valueOf(priceMicros));
            details.put("price_currency_code", currency);
            details.put("title", title);
            details.put("description", description);
            catalogue.put(sku, details);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Records a purchase of a catalogue product as the store would report it; returns its token. */
    public synchronized String addPurchase(String packageName, String sku, String orderId) {
        String token = "token-" + orderId;
        try {
            JSONObject data = new JSONObject();
            data.put("orderId", orderId);
            data.put("packageName", packageName);
            data.put("productId", sku);
            data.put("purchaseTime", System.currentTimeMillis());
            data.put("purchaseState", 0);
            data.put("purchaseToken", token);
            // No signing key exists on this host: the signature only marks where one would be.
            purchases.put(token, new String[]{sku, data.toString(), "unsigned"});
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return token;
    }

    public synchronized boolean isOwned(String purchaseToken) {
        return purchases.containsKey(purchaseToken);
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                JSONObject product = catalogue.get(sku);
                if (product != null && product.optString("type").equals(type)) {
                    details.add(product.toString());
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // Every held purchase is listed whatever the type, package name or continuation token,
        // unlike the Play Store service, which returns only the caller's purchases of the
        // requested type, in pages linked by a continuation token.
        for (String[] purchase : purchases.values()) {
            items.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchases.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        JSONObject product = catalogue.get(sku);
        if (product == null || !product.optString("type").equals(type)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }
        Intent screen = new Intent(context, PurchaseScreen.class);
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /** The store's purchase screen: nothing can be paid here, so it closes as when the buyer leaves unpaid. */
    public static final class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
            finish();
        }
    }
}
