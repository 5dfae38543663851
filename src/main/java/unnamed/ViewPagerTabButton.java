/*
 * A plain Button with only the two standard constructors, so it can be built in code or inflated
 * from XML; it adds no behaviour of its own.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Text tab of a FixedTabsView; its selected state follows the pager.
 */
public class ViewPagerTabButton extends Button {

    public ViewPagerTabButton(final Context context) {
        super(context);
    }

    public ViewPagerTabButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
