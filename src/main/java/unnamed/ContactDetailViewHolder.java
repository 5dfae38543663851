package unnamed;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import net.vtr.softphone.R;

/**
 * View holder for the contact detail page.
 */
public final class ContactDetailViewHolder {

    /**
     * Holds reference to the root layout view of the fragment.
     */
    public final View rootView;

    /**
     * Holds the {@link LinearLayout} container for the detail view.
     */
    public LinearLayout contactDetailContainer;

    /**
     * Progess view of the page.
     */
    public LinearLayout progressView;

    /**
     * Web view of the contact detail page.
     */
    public WebView webView;

    /**
     * Views are looked up once here. A field stays null if the layout lacks that id.
     */
    public ContactDetailViewHolder(View rootView) {

        this.rootView = rootView;

        contactDetailContainer = this.rootView.findViewById(R.id.contact_detail_container);
        progressView = this.rootView.findViewById(R.id.progress);
        webView = this.rootView.findViewById(R.id.web);
    }

    /**
     * Views are looked up again from the same root, with the same ids as the constructor.
     */
    private void bindViews() {
        contactDetailContainer = rootView.findViewById(R.id.contact_detail_container);
        progressView = rootView.findViewById(R.id.progress);
        webView = rootView.findViewById(R.id.web);
    }
}
