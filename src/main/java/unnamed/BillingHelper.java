/*
 * Builds a Bundle that lists the billing product ids from the resource array under "ITEM_ID_LIST",
 * or returns null when the array is empty.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;

import net.vtr.softphone.R;

public final class BillingHelper {
	private static Bundle createItemBundle(Context context) {
		Bundle result = null;
		String[] productIds = context.getResources().getStringArray(R.array.billing_products);

		if (productIds != null && productIds.length > 0) {
			ArrayList<String> inapp = new ArrayList<>();
			Collections.addAll(inapp, productIds);
			result = new Bundle();
			result.putStringArrayList("ITEM_ID_LIST", inapp);
		}

		return result;
	}
}
