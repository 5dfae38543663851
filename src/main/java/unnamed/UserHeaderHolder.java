/*
 * Looks up and keeps the views of a contact header, namely image, name, detail list and header
 * layout, from one root view, so callers reach them through fields instead of repeated
 * findViewById calls.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.vtr.softphone.R;

public final class UserHeaderHolder {
    public ImageView userImage;
    public TextView userName;
    public ListView contactDetailsList;
    public RelativeLayout userHeader;
    public final View rootView;

    public UserHeaderHolder(View rootView) {
        this.rootView = rootView;
        // Runs in the constructor, so every field is filled once the holder exists; an id missing
        // from the layout leaves its field null.
        bindViews();
    }
    
    private void bindViews() {
        this.userImage = (ImageView)this.rootView.findViewById(R.id.imUser);
        this.userName = (TextView)this.rootView.findViewById(R.id.tvUserName);
        this.contactDetailsList = (ListView)this.rootView.findViewById(R.id.lvContactDetails);
        this.userHeader = (RelativeLayout)this.rootView.findViewById(R.id.llTopUserHeader);
    }
}
