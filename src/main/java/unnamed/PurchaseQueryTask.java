/*
 * Validates one in-app purchase in the background by sending its receipt JSON, Base64-encoded,
 * through PushApi and reading the JSON reply. The boolean outcome drives onPostExecute: on success
 * it posts a BillingPuchaseValidationEvent with the purchase token, if there is one, and shows a
 * success toast; any failure, including a missing application or an exception, shows the failure
 * toast.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.BillingPuchaseValidationEvent;

import net.vtr.softphone.R;

import org.json.JSONObject;

/**
 * Task that validates a purchase receipt and reports the result.
 *
 */
public final class PurchaseQueryTask extends EventAsyncTask {

    private final InAppPurchase purchase;

    public PurchaseQueryTask(final InAppPurchase purchase) {
        this.purchase = purchase;
    }

    @Override
    protected Object doInBackground(final Object[] params) {
        return validatePurchase();
    }

    @Override
    public void onPostExecute(final Object result) {
        // validatePurchase returns only true or false, so unboxing in the if below cannot meet a
        // null.
        final Boolean queryResult = (Boolean) result;
        super.onPostExecute(queryResult);
        final Context context = MainApplication.getInstance();
        // Without the application instance no toast can be shown, so the result is dropped.
        if (null != context) {
            if (queryResult) {
                final String receiptData = purchase.getPurchaseToken();
                // An empty token skips the event, but the success toast still shows.
                if (ValueChecks.hasText(receiptData)) {
                    EventBus.getInstance()
                            .post(new BillingPuchaseValidationEvent(receiptData)
                                    .from(this));
                }
                Toast.makeText(context, context.getText(R.string.purchase_success), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getText(R.string.purchase_failure), Toast.LENGTH_LONG).show();
            }
        }
    }

    private Boolean validatePurchase() {
        try {
            final MainApplication application = MainApplication.getInstance();
            if ((null != purchase) && (null != application)) {

                // The trimmed JSON is what gets encoded; URL_SAFE uses - and _ in place of + and
                // /, and NO_WRAP keeps the Base64 on one line.
                final String purchaseData = purchase.buildReceiptJson().trim();
                final String base64 = Base64.encodeToString(purchaseData.getBytes(),
                        Base64.URL_SAFE | Base64.NO_WRAP);
                Logger.logVerbose(this, "JSON: %s", purchase.buildReceiptJson());
                Logger.logVerbose(this, "data: %s", base64);

                // A null or empty reply counts as failure.
                final String response = PushApi.sendPayload(base64);
                if (ValueChecks.hasText(response)) {
                    final JSONObject object = new JSONObject(response);

                    // Missing keys default to success false and an empty error.
                    boolean resultSuccess = false;
                    if (object.has("success")) {
                        resultSuccess = object.getBoolean("success");
                    }
                    String resultError = "";
                    if (object.has("error")) {
                        resultError = object.getString("error");
                    }
                    Logger.logInfo(this, "success: %b, error: %s", resultSuccess, resultError);
                    // Accepted when the server reports success with no error text, or when the
                    // error is exactly "Duplicate Transaction" whatever the success flag. So
                    // {"success":false,"error":"Duplicate Transaction"} returns true, while
                    // {"success":true,"error":"x"} returns false.
                    if ((resultSuccess && ValueChecks.isEmptyText(resultError))
                     || ValueChecks.textEquals(resultError, "Duplicate Transaction")) {
                        return true;
                    }
                }
            }
        } catch (final Exception ex) {
            // Any exception, such as a malformed JSON reply, is printed and the method returns
            // false.
            ex.printStackTrace();
        }
        return false;
    }

    private void handleValidationResult(final Boolean queryResult) {
        super.onPostExecute(queryResult);
        final Context context = MainApplication.getInstance();
        if (null != context) {
            if (queryResult) {
                final String receiptData = purchase.getPurchaseToken();
                if (ValueChecks.hasText(receiptData)) {
                    EventBus.getInstance()
                            .post(new BillingPuchaseValidationEvent(receiptData)
                                    .from(PurchaseQueryTask.this));
                }
                Toast.makeText(context, context.getText(R.string.purchase_success), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getText(R.string.purchase_failure), Toast.LENGTH_LONG).show();
            }
        }
    }
}
