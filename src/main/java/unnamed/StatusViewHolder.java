/*
 * A holder inflates the status row layout once, and each bind rewrites the same two text views and
 * returns that same root view. The status text comes from the message's item type, and the time
 * from its timestamp formatted as clock time.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import net.vtr.softphone.R;

/**
 * Builds a group chat status row (room created, member joined or left, name changed): the status
 * text and its time, centred between the messages.
 */
public final class StatusViewHolder
{
    private final View rootView;
    private       TextView textView;
    private       TextView timeView;

    public StatusViewHolder( Activity activity )
    {
        // Inflated with no parent, so the caller attaches the returned view itself.
        rootView = View.inflate( activity, R.layout.adapter_message_detail_status, null );
        textView = (TextView) rootView.findViewById( R.id.tvText );
        timeView = (TextView) rootView.findViewById( R.id.tvTime );
    }

    public View bind( ChatMessage2 message )
    {
        // Status rows store no text: it is built from the row type and the member's name.
        String name = message.getDisplayName();
        String text;
        // Join and self-join share a text. Example: a join row for member N shows the joined
        // string with N filled in.
        switch( message.itemType )
        {
            case STATUS_CREATE_ROOM:
                text = rootView.getContext().getString( R.string.group_chat_status_created );
                break;
            case STATUS_JOIN_ROOM:
            case STATUS_SELF_JOIN_ROOM:
                text = rootView.getContext().getString( R.string.group_chat_status_joined, name );
                break;
            case STATUS_LEAVE_ROOM:
                text = rootView.getContext().getString( R.string.group_chat_status_left, name );
                break;
            case STATUS_CHANGE_DESCRIPTION:
                // For a rename, the body holds the new name. An empty or missing body still
                // produces the string, with an empty name.
                text = rootView.getContext().getString( R.string.group_chat_status_renamed, ValueChecks.hasText( message.body ) ? message.body : "" );
                break;
            default:
                // Any other item type shows its body text as it is.
                text = message.body;
                break;
        }
        textView.setText( text );
        timeView.setText( UiUtils.formatClockTime( message.timestamp ) );

        return rootView;
    }
}
