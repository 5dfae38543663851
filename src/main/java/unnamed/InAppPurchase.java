/*
 * Holds a store purchase's raw data and signature and derives from them a JSON receipt and the
 * purchase token.
 */
package unnamed;

import net.vtr.softphone.R;

import org.json.JSONObject;

@SuppressWarnings("unused")
public final class InAppPurchase extends ReflectiveToString
{
    public String purchaseData;
    public String dataSignature;
    public String orderId;

    /**
     * Returns null unless both data and signature have text, or if building the JSON throws. The
     * receipt also carries a fixed RESPONSE_CODE of 0 and the user's normalized number from
     * AppConfig.
     */
    public String buildReceiptJson()
    {
        String receipt = null;

        if (ValueChecks.hasText(this.purchaseData) && ValueChecks.hasText(this.dataSignature)) {
            try {
                JSONObject bundle = new JSONObject();

                bundle.put("INAPP_PURCHASE_DATA", this.purchaseData);
                bundle.put("INAPP_DATA_SIGNATURE", this.dataSignature);
                bundle.put("RESPONSE_CODE", 0);
                bundle.put("MSISDN", AppConfig.getInstance().getStringById(R.string.user_normalized_telephone_number));
                receipt = bundle.toString();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        return receipt;
    }

    /**
     * Parses purchaseData as JSON and reads purchaseToken. Empty data, invalid JSON or a missing
     * key all give null: getString throws on a missing key and the catch absorbs it.
     */
    public String getPurchaseToken()
    {
        String purchaseToken = null;

        if (ValueChecks.hasText(this.purchaseData)) {
            try {
                JSONObject orderMetaData = new JSONObject(this.purchaseData);
                purchaseToken = orderMetaData.getString("purchaseToken");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        return purchaseToken;
    }
}
