/*
 * Inflates a date section row once per holder; each bind writes the message timestamp, formatted
 * by UiUtils as day and month name, into its date text and returns that same root view.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import net.vtr.softphone.R;

public final class MessageSectionViewHolder
{
    private final View rootView;
    private       TextView dateText;

    public MessageSectionViewHolder( Activity activity )
    {
        rootView = View.inflate( activity, R.layout.adapter_message_detail_section, null );
        findViews();
    }

    private void findViews()
    {
        dateText = (TextView) rootView.findViewById( R.id.tvDate );
    }

    public View bind( ChatMessage3 message )
    {
        dateText.setText( UiUtils.formatDayMonthName( message.timestamp ) );

        return rootView;
    }

}
