/*
 * Holds one inflated text message row and refills it for a message on each bind. The view type
 * chosen at construction fixes the layout and how the time line is decorated: incoming rows show
 * no icon, and outgoing rows show a receipt or a transmitted icon depending on delivery. The two
 * icons are loaded once per holder and reused across binds.
 */
package unnamed;

import androidx.core.content.ContextCompat;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import net.vtr.softphone.R;

public final class TextMessageViewHolder
{
    private final ChatMessage3.ViewType type;
    private final SmileyParser         formatter;

    private final Drawable receiptIcon;
    private final Drawable transmittedIcon;

    private View rootView;

    private TextView textView;
    private TextView timeView;

    public TextMessageViewHolder( Activity activity, ChatMessage3.ViewType type, SmileyParser formatter )
    {
        this.type = type;
        this.formatter = formatter;

        // Loaded once here and shared by every bind of this holder, instead of once per message.
        receiptIcon = ContextCompat.getDrawable( activity, R.drawable.ic_message_receipt );
        transmittedIcon = ContextCompat.getDrawable( activity, R.drawable.ic_message_transmitted );

        // The type must be TEXT_INCOMING or TEXT_OUTGOING; any other type leaves rootView null,
        // and findViews then throws.
        switch( type )
        {
            case TEXT_INCOMING:
            {
                rootView = View.inflate( activity, R.layout.adapter_message_detail_incoming_text, null );
                break;
            }

            case TEXT_OUTGOING:
            {
                rootView = View.inflate( activity, R.layout.adapter_message_detail_outgoing_text, null );
                break;
            }
        }

        findViews();
    }

    private void findViews()
    {
        textView = (TextView) rootView.findViewById( R.id.tvText );
        timeView = (TextView) rootView.findViewById( R.id.tvTime );
    }

    public View bind( Context context, ChatMessage3 message )
    {
        // An empty body clears the text, so a reused holder does not show the previous text.
        if( ValueChecks.hasText( message.body ) )
        {
            textView.setText( formatter.addSmileys( context, message.body ) );
        }
        else
        {
            textView.setText( "" );
        }

        timeView.setText( UiUtils.formatClockTime( message.timestamp ) + " " );

        switch( type )
        {
            case TEXT_INCOMING:
            {
                timeView.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null );

                break;
            }

            case TEXT_OUTGOING:
            {
                // The drawable is set again on every outgoing bind, so a holder reused for a
                // message that has since been delivered swaps the transmitted icon for the receipt
                // icon.
                if( message.isDelivered() )
                {
                    timeView.setCompoundDrawablesWithIntrinsicBounds( null, null, receiptIcon, null );
                }
                else
                {
                    timeView.setCompoundDrawablesWithIntrinsicBounds( null, null, transmittedIcon, null );
                }

                break;
            }
        }

        return rootView;
    }
}
