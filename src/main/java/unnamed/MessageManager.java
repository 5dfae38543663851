package unnamed;

import android.content.Context;
import android.util.SparseIntArray;

import com.bribevik.sip.event.QueryDatabaseMessageOverview;

import java.util.ArrayList;
import java.util.List;

/**
 * Dispatches each operation to the one-to-one store (ChatMessage) or the group store
 * (ChatMessage2), based on the runtime type of the message.
 */
public final class MessageManager {
    
    @SuppressWarnings( "unused" )
    private static boolean deleteMessage( final Context context,
            final ChatMessage3 message ) {
        return deleteMessageAndNotify( context, message, true );
    }
    
    /**
     * Stores the message. Returns true only if the message matched a known subtype. Any attachment
     * is stored even when the type matched neither store. The overview refresh is posted only after
     * a successful store, and only when update is true.
     */
    public static boolean deleteMessageAndNotify( final Context context,
            final ChatMessage3 message, final boolean update ) {
        boolean messageDeleted = false;
        
        if ( context != null && message != null ) {
            if ( message instanceof ChatMessage ) {
                MessageStore.insertMessage( context, (ChatMessage) message );
                messageDeleted = true;
            }
            
            if ( message instanceof ChatMessage2 ) {
                GroupMessageStore.insertMessage( context, (ChatMessage2) message );
                messageDeleted = true;
            }
            
            if ( message.attachment != null ) {
                AttachmentStore.insertAttachment( context, message.attachment );
            }
        }
        
        if ( messageDeleted && update ) {
            postMessageOverviewQuery( context );
        }
        
        return messageDeleted;
    }
    
    @SuppressWarnings( "unused" )
    private static boolean deleteMessageWithCallback( final Context context,
            final ChatMessage3 message,
            final ChatMessage3.MessageState callback ) {
        boolean messageDeleted = false;
        
        if ( context != null && message != null ) {
            if ( message instanceof ChatMessage ) {
                // This passes messageId as the key, while the public deleteMessageByKey takes a
                // unique message ID.
                messageDeleted = MessageStore.updateServerAck( context, message.messageId, callback );
            }
            
            else if ( message instanceof ChatMessage2 ) {
                messageDeleted = GroupMessageStore.updateServerAck( context, message.messageId, callback );
            }
        }
        
        return messageDeleted;
    }
    
    /**
     * An ID can belong to either store. The group store is tried only when the one-to-one store
     * reports nothing deleted, so at most one store reports success.
     */
    public static boolean deleteMessageByKey( final Context context,
            final String uniqueMessageID,
            final ChatMessage3.MessageState callback ) {
        boolean success = false;
        
        if ( context != null && ValueChecks.hasText( uniqueMessageID ) ) {
            success = MessageStore.updateServerAck( context, uniqueMessageID, callback );
            success = success ||
                    GroupMessageStore.updateServerAck( context, uniqueMessageID, callback );
        }
        
        return success;
    }
    
    @SuppressWarnings( "unused" )
    private static boolean deleteConversation( final Context context,
            final ChatMessage3 message ) {
        boolean conversationDeleted = false;
        
        if ( context != null && message != null ) {
            // message.attachment is dereferenced without a check, so it must be non-null here.
            if ( message instanceof ChatMessage ) {
                conversationDeleted = MessageStore.updateMessageId( context,
                        message.attachment.getThreadId(), message.messageId );
            }
            
            else if ( message instanceof ChatMessage2 ) {
                conversationDeleted = GroupMessageStore.updateMessageId( context,
                        message.attachment.getThreadId(), message.messageId );
            }
        }
        
        return conversationDeleted;
    }
    
    /**
     * Returns false for a null context, a null message, or a message of any other subtype.
     */
    public static boolean updateMessage( final Context context,
            final String contentValueString,
            final ChatMessage3 message ) {
        
        boolean messageUpdated = false;
        
        if ( context != null && message != null ) {
            if ( message instanceof ChatMessage ) {
                messageUpdated = MessageStore.updateMessage( context, contentValueString,
                        (ChatMessage) message );
            }
            
            else if ( message instanceof ChatMessage2 ) {
                messageUpdated = GroupMessageStore.updateMessage( context,
                        contentValueString, (ChatMessage2) message );
            }
        }
        
        return messageUpdated;
    }
    
    /**
     * The result is the sum of both stores. It is 0 when context is null.
     */
    public static int countMessages( final Context context ) {
        int count = 0;
        
        if ( context != null ) {
            count += MessageStore.countPendingMessages( context );
            count += GroupMessageStore.countPendingMessages( context );
        }
        
        return count;
    }
    
    @SuppressWarnings( "unused" )
    private static List<ChatMessage3> loadAllMessages(
            final Context context ) {
        final List<ChatMessage3> messages = new ArrayList<ChatMessage3>();
        
        if ( context != null ) {
            messages.addAll( MessageStore.getPendingMessages( context ) );
            messages.addAll( GroupMessageStore.getPendingMessages( context ) );
        }
        
        return messages;
    }
    
    @SuppressWarnings( "unused" )
    private static List<ChatMessage3> loadMessageSummaries(
            final Context context ) {
        final List<ChatMessage3> summaries = new ArrayList<ChatMessage3>();
        
        if ( context != null ) {
            summaries.addAll( MessageStore.getMessages( context ) );
            summaries.addAll( GroupMessageStore.getLatestRoomMessages( context ) );
        }
        
        return summaries;
    }
    
    /**
     * The group counts overwrite, rather than add to, any one-to-one count with the same type key.
     * For example, types {1:3} and {1:2} give {1:2}.
     */
    public static SparseIntArray countMessagesByType( final Context context ) {
        final SparseIntArray typeCounts =
                MessageStore.getUnreadCounts( context );
        final SparseIntArray groupMessageCounters =
                GroupMessageStore.getUnreadCounts( context );
        
        for ( int i = 0; i < groupMessageCounters.size(); i++ ) {
            typeCounts.put( groupMessageCounters.keyAt( i ),
                    groupMessageCounters.valueAt( i ) );
        }
        
        return typeCounts;
    }
    
    /**
     * This notifies chat listeners first, then posts an event asking for a fresh overview, tagged
     * with the caller as its source.
     */
    public static void postMessageOverviewQuery( final Object caller ) {
        
        EventBroadcaster.postChatUpdates( caller );
        
        // Ask for a fresh message overview from the database.
        EventBus.getDefault().post( new QueryDatabaseMessageOverview().setSource( caller ) );
    }
    
    @SuppressWarnings( "unused" )
    private static void clearMessages( final Context context ) {
        MessageStore.deleteAllMessages( context );
        GroupMessageStore.clearGroupMessages( context );
    }
}
