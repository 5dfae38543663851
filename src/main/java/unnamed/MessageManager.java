/*
 * Routes chat messages to one of two stores by their runtime type: ChatMessage to MessageStore and
 * ChatMessage2 to GroupMessageStore. Calls that are keyed only by a message id try both stores,
 * and counts and lists merge the results of both. After a successful insert, it can post chat
 * updates and a query event so that listeners reload the message overview. It keeps no state of
 * its own, and every method is static.
 */
package unnamed;

import android.content.Context;
import android.util.SparseIntArray;

import com.bribevik.sip.event.QueryDatabaseMessageOverview;

import java.util.ArrayList;
import java.util.List;

public final class MessageManager {
    
    @SuppressWarnings( "unused" )
    private static boolean insertMessage( final Context context,
            final ChatMessage3 message ) {
        return insertMessageAndNotify( context, message, true );
    }
    
    /**
     * Stores the message. Returns true only if the message matched a known subtype. Any attachment
     * is stored even when the type matched neither store. The overview refresh is posted only after
     * a successful store, and only when update is true.
     */
    public static boolean insertMessageAndNotify( final Context context,
            final ChatMessage3 message, final boolean update ) {
        boolean messageStored = false;
        
        if ( context != null && message != null ) {
            // The two type checks are independent rather than else-if, so an object matching both
            // types is stored in both stores.
            if ( message instanceof ChatMessage ) {
                MessageStore.insertMessage( context, (ChatMessage) message );
                messageStored = true;
            }
            
            if ( message instanceof ChatMessage2 ) {
                GroupMessageStore.insertMessage( context, (ChatMessage2) message );
                messageStored = true;
            }
            
            if ( message.attachment != null ) {
                AttachmentStore.insertAttachment( context, message.attachment );
            }
        }
        
        // When context or message is null, messageStored stays false, so nothing is posted.
        if ( messageStored && update ) {
            postMessageOverviewQuery( context );
        }
        
        return messageStored;
    }
    
    @SuppressWarnings( "unused" )
    private static boolean updateServerAck( final Context context,
            final ChatMessage3 message,
            final ChatMessage3.MessageState state ) {
        boolean ackUpdated = false;
        
        if ( context != null && message != null ) {
            if ( message instanceof ChatMessage ) {
                // Unlike updateServerAckById, only the store matching the runtime type is updated.
                // A message of neither type gives false.
                ackUpdated = MessageStore.updateServerAck( context, message.messageId, state );
            }
            
            else if ( message instanceof ChatMessage2 ) {
                ackUpdated = GroupMessageStore.updateServerAck( context, message.messageId, state );
            }
        }
        
        return ackUpdated;
    }
    
    public static boolean updateServerAckById( final Context context,
            final String messageId,
            final ChatMessage3.MessageState state ) {
        boolean success = false;
        
        if ( context != null && ValueChecks.hasText( messageId ) ) {
            // The one-to-one store is tried first, and the || short-circuit queries the group
            // store only when that returns false. For example, an id found in MessageStore is
            // never looked up in GroupMessageStore.
            success = MessageStore.updateServerAck( context, messageId, state );
            success = success ||
                    GroupMessageStore.updateServerAck( context, messageId, state );
        }
        
        return success;
    }
    
    @SuppressWarnings( "unused" )
    private static boolean replaceMessageId( final Context context,
            final ChatMessage3 message ) {
        boolean messageIdReplaced = false;
        
        if ( context != null && message != null ) {
            if ( message instanceof ChatMessage ) {
                // The thread id read from the attachment is passed to the store alongside the new
                // messageId.
                messageIdReplaced = MessageStore.updateMessageId( context,
                        message.attachment.getThreadId(), message.messageId );
            }
            
            else if ( message instanceof ChatMessage2 ) {
                messageIdReplaced = GroupMessageStore.updateMessageId( context,
                        message.attachment.getThreadId(), message.messageId );
            }
        }
        
        return messageIdReplaced;
    }
    
    /**
     * messageId selects the stored row, and message supplies the new values. The result is false
     * for a null context or message, or for a type that matches neither store.
     */
    public static boolean updateMessage( final Context context,
            final String messageId,
            final ChatMessage3 message ) {
        
        boolean messageUpdated = false;
        
        if ( context != null && message != null ) {
            if ( message instanceof ChatMessage ) {
                messageUpdated = MessageStore.updateMessage( context, messageId,
                        (ChatMessage) message );
            }
            
            else if ( message instanceof ChatMessage2 ) {
                messageUpdated = GroupMessageStore.updateMessage( context,
                        messageId, (ChatMessage2) message );
            }
        }
        
        return messageUpdated;
    }
    
    public static int countPendingMessages( final Context context ) {
        int count = 0;
        
        if ( context != null ) {
            // The result is the sum of both stores' pending counts, or 0 when context is null.
            count += MessageStore.countPendingMessages( context );
            count += GroupMessageStore.countPendingMessages( context );
        }
        
        return count;
    }
    
    @SuppressWarnings( "unused" )
    private static List<ChatMessage3> loadPendingMessages(
            final Context context ) {
        final List<ChatMessage3> messages = new ArrayList<ChatMessage3>();
        
        if ( context != null ) {
            // One-to-one pending messages come first, followed by group ones. The lists are
            // appended as returned and not merged or sorted.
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
            // For group chats only the latest message of each room is added, while the one-to-one
            // list comes whole from MessageStore.getMessages.
            summaries.addAll( MessageStore.getMessages( context ) );
            summaries.addAll( GroupMessageStore.getLatestRoomMessages( context ) );
        }
        
        return summaries;
    }
    
    /**
     * The group counts overwrite, rather than add to, any one-to-one count with the same chat key.
     * For example, {1:3} and {1:2} give {1:2}.
     */
    public static SparseIntArray countUnreadByChat( final Context context ) {
        // The array returned by MessageStore is filled in place and returned as the same object.
        // context is passed to both stores without a null check.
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
    
    public static void postMessageOverviewQuery( final Object caller ) {
        
        // Chat updates are posted first, then the overview query event, which is tagged with
        // caller as its origin.
        EventBroadcaster.postChatUpdates( caller );
        
        // Ask for a fresh message overview from the database.
        EventBus.getDefault().post( new QueryDatabaseMessageOverview().from( caller ) );
    }
    
    @SuppressWarnings( "unused" )
    private static void clearMessages( final Context context ) {
        // One-to-one messages are deleted first, then group messages. Attachments are not touched.
        MessageStore.deleteAllMessages( context );
        GroupMessageStore.clearGroupMessages( context );
    }
}
