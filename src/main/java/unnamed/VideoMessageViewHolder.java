/*
 * Holds one inflated video message row and, on bind, fills in its time, the member line for
 * incoming ChatMessage2 messages, the delivery icon for outgoing chat messages, and the video
 * thumbnail. The view type given to the constructor is final and picks both the layout and the
 * branch that bind takes. The thumbnail is requested from the shared ImageLoader for both types.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribevik.sip.gui.widget.AspectRatioImageView;

import net.vtr.softphone.R;

public final class VideoMessageViewHolder
{
    private final ChatMessage3.ViewType type;

    private View rootView;

    private AspectRatioImageView pictureView;
    private TextView             timeView;
    private TextView             memberView;

    public VideoMessageViewHolder( Activity activity, ChatMessage3.ViewType type )
    {
        this.type = type;

        // Only VIDEO_INCOMING and VIDEO_OUTGOING inflate a layout; any other type leaves rootView
        // null, and findViews then throws.
        switch( type )
        {
            case VIDEO_INCOMING:
            {
                rootView = View.inflate( activity, R.layout.adapter_message_detail_incoming_video, null );
                break;
            }

            case VIDEO_OUTGOING:
            {
                rootView = View.inflate( activity, R.layout.adapter_message_detail_outgoing_video, null );
                break;
            }
        }

        findViews();
    }

    private void findViews()
    {
        pictureView = (AspectRatioImageView) rootView.findViewById( R.id.ivPicture );
        timeView = (TextView) rootView.findViewById( R.id.tvTime );
        memberView = (TextView) rootView.findViewById( R.id.tvMember );
    }

    public View bind( ChatMessage3 message )
    {
        switch( type )
        {
            case VIDEO_INCOMING:
            {
                timeView.setText( UiUtils.formatClockTime( message.timestamp ) );

                // Group messages show the member line; one to one messages hide it.
                if( message instanceof ChatMessage2 )
                {
                    memberView.setText( message.getDisplayName() );
                    memberView.setVisibility( View.VISIBLE );
                }
                else
                {
                    memberView.setVisibility( View.GONE );
                }

                break;
            }

            case VIDEO_OUTGOING:
            {
                timeView.setText( UiUtils.formatClockTime( message.timestamp ) );

                // Chat messages pick the receipt icon when delivered, otherwise the
                // transmitted icon; other outgoing messages show no icon.
                if( message.isChatMessage() )
                {
                    if( message.isDelivered() )
                    {
                        // Here the icons are given as resource ids, with 0 meaning no drawable on
                        // that side.
                        timeView.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_message_receipt, 0 );
                    }
                    else
                    {
                        timeView.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_message_transmitted, 0 );
                    }
                }
                else
                {
                    // The null overload removes any icon left from an earlier bind of this holder.
                    timeView.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null );
                }

                break;
            }
        }

        {
            // Runs after either branch; message.attachment must be non-null, and the inflated root
            // must be a ViewGroup for the cast to succeed.
            ImageLoader.getInstance().displayVideoThumbnail(
                    message.attachment.path, message.attachment.url, pictureView, (ViewGroup) rootView );
        }

        return rootView;
    }
}
