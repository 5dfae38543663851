/*
 * Lists the purchasable billing products from BillingCache and posts a BillingPurchaseEvent for
 * the tapped product. The list is filled when the view is created and again whenever a
 * BillingProductQueryEvent is delivered, in both cases only if the cache has items. When SIP is
 * enabled in AppConfig, a tap is refused with a toast unless AccountManager2 reports a SIP login.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.bribevik.sip.event.BillingProductQueryEvent;
import com.bribevik.sip.event.BillingPurchaseEvent;

import net.vtr.softphone.R;

public final class TopUpFragment extends ActionBarFragment {

    // Private

    private Activity activity;
    private ListView listView;
    private BillingProductAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_topup, container, false);
        setupToolbar(view);

        final ActionBar toolBar = getActionBar();
        // The subtitle, up arrow and back handling are only set when an action bar is available.
        if (toolBar != null) {
            setSubtitle(getString(R.string.topup_title));
            toolBar.setDisplayHomeAsUpEnabled(true);
            ActivityHelper.setupActionBarBack((BaseActivity2) getActivity());
        }

        listView = view.findViewById(R.id.billingListView);
        adapter = new BillingProductAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The login check runs before the bounds check, so a logged-out user gets the
                // denial toast for any tap.
                if (AppConfig.getInstance().isEnableSip()) {
                    AccountManager2 universe = AccountManager2.getInstance();
                    if (!universe.isSipLoggedIn()) {
                        final String message = activity.getString(R.string.sip_register_error_topup_denied);
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Ignores positions outside the adapter's current product list, and a null product
                // posts nothing.
                if (position >= 0 && position < adapter.getCount()) {
                    final BillingProduct product = adapter.getProduct(position);
                    if (product != null)
                        EventBus.getInstance().post(new BillingPurchaseEvent(product).from(this));
                }
            }
        });

        // Uses whatever products are already cached; if there are none, the list stays empty until
        // a query event fills it.
        if (ValueChecks.hasListItems(BillingCache.getInstance().getRooms())) {
            adapter.setProducts(BillingCache.getInstance().getRooms());
            adapter.notifyDataSetChanged();
        }

        return view;
    }

    @SuppressWarnings("unused")
    public final void onEventMainThread(BillingProductQueryEvent event) {
        // An empty cache leaves the rows shown so far unchanged.
        if (ValueChecks.hasListItems(BillingCache.getInstance().getRooms())) {
            adapter.setProducts(BillingCache.getInstance().getRooms());
            adapter.notifyDataSetChanged();
        }
    }

}
