/*
 * Consumes one in-app purchase by its token through the billing service on a background thread,
 * then logs whether it worked; nothing else is reported.
 */
package unnamed;

import com.android.vending.billing.IInAppBillingService;

/**
 * Task that will consume a purchase.
 *
 */
public final class PurchaseValidationTask extends EventAsyncTask {

    private final IInAppBillingService billingService;
    private final String purchaseToken;

    public PurchaseValidationTask(final IInAppBillingService billingService, final String purchaseToken) {
        this.billingService = billingService;
        this.purchaseToken = purchaseToken;
    }

    @Override
    protected Object doInBackground(final Object[] params) {
        return consumePurchase();
    }

    @Override
    public void onPostExecute(final Object result) {
        final Boolean consumeResult = (Boolean) result;
        super.onPostExecute(consumeResult);
        if (consumeResult) {
            Logger.logInfo(this, "Consuming Purchase was successful!");
        } else {
            Logger.logError(this, "Consuming Purchase has failed!");
        }
    }

    private Boolean consumePurchase() {
        // Both inputs are checked first, so a missing service or empty token logs an error and
        // fails without calling the service.
        if (null == billingService) {
            Logger.logError(this, "BillingService is null!");
            return false;
        }

        if (ValueChecks.isEmptyText(purchaseToken)) {
            Logger.logError(this, "purchaseToken is null!");
            return false;
        }

        try {
            // The call returns a response code, and only 0, the billing API's OK code, counts as
            // consumed; any other code or a thrown exception such as RemoteException gives false.
            final int result = billingService.consumePurchase(3,
                    "com.example.voip",
                    purchaseToken);
            if (result == 0){
                return true;
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void onConsumeResult(final Boolean consumeResult) {
        super.onPostExecute(consumeResult);
        if (consumeResult) {
            Logger.logInfo(this, "Consuming Purchase was successful!");
        } else {
            Logger.logError(this, "Consuming Purchase has failed!");
        }
    }
}
