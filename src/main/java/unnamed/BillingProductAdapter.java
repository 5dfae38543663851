/*
 * Shows a list of BillingProduct items in a ListView with the platform two-line item layout.
 * setProducts copies the given list into the adapter's own list. getView puts the title in the
 * first line and the price in the second, adding the description when it has text.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the top-up products: title, and price with description below.
 */
public final class BillingProductAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    private final List<BillingProduct> products = new ArrayList<>();

    public BillingProductAdapter(Activity activity)
    {
        inflater = LayoutInflater.from(activity);
    }

    public void setProducts(List<BillingProduct> products)
    {
        this.products.clear();
        // Copies the items, so later changes to the caller's list don't show here. It does not
        // call notifyDataSetChanged, so the caller must do that for a list already on screen.
        this.products.addAll(products);
    }

    public BillingProduct getProduct(int position)
    {
        return products.get(position);
    }

    @Override
    public int getCount()
    {
        return products.size();
    }

    @Override
    public Object getItem(int position)
    {
        return getProduct(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids change when setProducts reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        if (view == null)
        {
            // Recycled rows are reused as they are, and only new rows are inflated.
            view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BillingProduct product = getProduct(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(product.title);
        ((TextView) view.findViewById(android.R.id.text2)).setText(ValueChecks.hasText(product.description) ? product.price + " - " + product.description : product.price);
        return view;
    }
}
