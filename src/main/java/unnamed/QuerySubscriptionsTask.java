/*
 * Lists the in-app purchases the billing service reports in the background, pairing each purchase
 * data string with its signature and item ID by index. On success onPostExecute stores the
 * complete entries in BillingCache and posts a BillingPurchaseQueryEvent. The purchases list is
 * filled by queryPurchases and read in onPostExecute; with no usable purchase nothing is stored or
 * posted.
 */
package unnamed;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.bribevik.sip.event.BillingPurchaseQueryEvent;

import java.util.ArrayList;

/**
 * Task that will request active purchases from the store.
 *
 */
public final class QuerySubscriptionsTask extends EventAsyncTask {

    private final IInAppBillingService billingService;
    private final ArrayList<InAppPurchase> purchases;

    public QuerySubscriptionsTask(final IInAppBillingService billingService) {
        this.billingService = billingService;
        this.purchases = new ArrayList<>();
    }

    @Override
    protected Object doInBackground(final Object[] params) {
        return queryPurchases();
    }

    @Override
    public void onPostExecute(final Object result) {
        final Boolean queryResult = (Boolean) result;
        super.onPostExecute(queryResult);
        if (queryResult) {
            BillingCache.getInstance().setPurchases(purchases);
            EventBus.getInstance()
                    .post(new BillingPurchaseQueryEvent()
                            .from(QuerySubscriptionsTask.this));
        }
    }

    private Boolean queryPurchases() {
        try {
            // A null continuation token asks for the first page of results.
            final Bundle purchasedItems = billingService.getPurchases(3,
                    "com.example.voip",
                    "inapp",
                    null);
            final int response = purchasedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                final ArrayList<String> itemIds =
                        purchasedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                final ArrayList<String> purchaseDataList =
                        purchasedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                final ArrayList<String> signatures =
                        purchasedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                purchasedItems.getString("INAPP_CONTINUATION_TOKEN");

                // All three lists must be non-empty; the loop then indexes signatures and itemIds
                // by the data list's positions, so they must be parallel and at least as long, or
                // get throws and the outer catch returns false.
                if (ValueChecks.hasListItems(itemIds) &&
                        ValueChecks.hasListItems(purchaseDataList) &&
                        ValueChecks.hasListItems(signatures)) {

                    for (int counter = 0; counter < purchaseDataList.size(); counter++) {
                        final InAppPurchase purchase = new InAppPurchase();
                        purchase.purchaseData = purchaseDataList.get(counter);
                        purchase.dataSignature = signatures.get(counter);
                        // orderId is filled from INAPP_PURCHASE_ITEM_LIST, the item ID at the same
                        // index.
                        purchase.orderId = itemIds.get(counter);

                        Logger.logInfo(this, "Purchased (unconsumed) item found: %s",
                                purchase.orderId);
                        // Entries with any empty field are logged above but left out.
                        if( ValueChecks.hasText(purchase.orderId)
                                && ValueChecks.hasText(purchase.dataSignature)
                                && ValueChecks.hasText(purchase.purchaseData)) {
                            purchases.add(purchase);
                        }
                    }
                }
            }

            // True only when at least one complete purchase was kept.
            if (ValueChecks.hasListItems(purchases)) {
                return true;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void handleQueryResult(final Boolean queryResult) {
        super.onPostExecute(queryResult);
        if (queryResult) {
            BillingCache.getInstance().setPurchases(purchases);
            EventBus.getInstance()
                    .post(new BillingPurchaseQueryEvent()
                            .from(QuerySubscriptionsTask.this));
        }
    }
}
