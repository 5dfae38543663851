/*
 * Fetches details for the product IDs listed in the billing_products resource array from the
 * billing service in the background and keeps only entries of type "inapp" as BillingProduct
 * objects. On success onPostExecute stores them in BillingCache and posts a
 * BillingProductQueryEvent. The rooms list is filled by queryProducts and read in onPostExecute; a
 * failure or empty result leaves the cache alone and posts nothing.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.BillingProductQueryEvent;

import java.util.ArrayList;
import java.util.Collections;

import net.vtr.softphone.R;

import org.json.JSONObject;

/**
 * Task that will request billing products from the store.
 *
 */
public final class QueryPurchasesTask extends EventAsyncTask {

    /**
     * Filled on the background thread and handed to BillingCache as-is once the task succeeds.
     */
    private final ArrayList<BillingProduct> rooms;
    private final IInAppBillingService billingService;

    public QueryPurchasesTask(final IInAppBillingService billingService) {
        this.rooms = new ArrayList<>();
        this.billingService = billingService;
    }

    @Override
    protected Object doInBackground(final Object[] params) {
        return queryProducts();
    }

    @Override
    public void onPostExecute(final Object result) {
        final Boolean queryResult = (Boolean) result;
        super.onPostExecute(queryResult);
        if (queryResult) {
            BillingCache.getInstance().setRooms(rooms);
            EventBus.getInstance()
                    .post(new BillingProductQueryEvent()
                            .from(this));
        }
    }

    private Boolean queryProducts() {
        try {
            final Context ctx = MainApplication.getInstance();
            if (null != ctx) {
                // With an empty or missing resource array this stays null and is still passed to
                // getSkuDetails.
                Bundle querySkus = null;
                String[] array = ctx.getResources().getStringArray(R.array.billing_products);
                if (null != array) {
                    if (array.length > 0) {
                        final ArrayList<String> skuList = new ArrayList<>();
                        Collections.addAll(skuList, array);
                        querySkus = new Bundle();
                        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                    }
                }
                final Bundle purchases = billingService.getSkuDetails(3,
                        "com.example.store",
                        "inapp",
                        querySkus);
                // Any non-zero code skips parsing, so the method reaches the empty-list check and
                // returns false.
                final int response = purchases.getInt("RESPONSE_CODE");
                Logger.logVerbose(this, "QueryBillingItems response code: %d", response);
                if (response == 0) {
                    final ArrayList<String> responseList = purchases.getStringArrayList("DETAILS_LIST");
                    if (ValueChecks.hasListItems(responseList)) {
                        for (final String thisResponse : responseList) {
                            // Each detail string is parsed as JSON; a missing key makes getString
                            // throw, which ends the loop through the outer catch, and the method
                            // then returns false, so products already parsed are never cached.
                            final JSONObject object = new JSONObject(thisResponse);

                            final BillingProduct room = new BillingProduct();
                            room.productId = object.getString("productId");
                            room.price = object.getString("price");
                            room.description = object.getString("description");
                            room.priceAmountMicros = object.getString("price_amount_micros");
                            room.priceCurrencyCode = object.getString("price_currency_code");
                            room.title = object.getString("title");
                            room.type = object.getString("type");

                            Logger.logInfo(this,
                                    "found item, title: %s, price: %s, type: %s",
                                    room.title,
                                    room.price,
                                    room.type);

                            // Only "inapp" entries are kept; other types are logged and skipped.
                            if (ValueChecks.textEquals(room.type, "inapp")) {
                                rooms.add(room);
                            }
                        }
                    }
                }
                // Success needs at least one kept product; a zero response with no usable entries
                // still returns false.
                if (ValueChecks.hasListItems(rooms)) {
                    return true;
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void handleProductsResult(final Boolean queryResult) {
        super.onPostExecute(queryResult);
        if (queryResult) {
            BillingCache.getInstance().setRooms(rooms);
            EventBus.getInstance()
                    .post(new BillingProductQueryEvent()
                            .from(this));
        }
    }
}
