/*
 * Records a missed or rejected incoming call and posts one grouped system notification per caller,
 * running as an EventAsyncTask. The background step, showNotification, stores a new
 * MissedCallEntry in NotificationStore. It then reads back every stored call entry for the same
 * sender address and builds a MessagingStyle notification that lists them with a count. Tapping,
 * dismissing and the optional call and reply buttons are PendingIntent broadcasts to
 * NotificationBroadcastReceiver, told apart by a NotificationAction ordinal in the
 * "extra_notification_type" extra. Because the notification id and the request codes come from the
 * sender address hash, a repeat call from one sender replaces that sender's earlier notification
 * rather than adding a new one.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.utils.notification.NotificationBroadcastReceiver;

import java.util.List;

import net.vtr.softphone.R;

/**
 * The Boolean result is TRUE only when NotificationManager.notify was reached; onPostExecute
 * reports anything else as a failure.
 */
public final class MissedCallNotifier extends EventAsyncTask<Object, Void, Boolean>
{

  /**
   * The same CallerInfo object handed in by the creator, not a copy; its address feeds every
   * request code and the notification id, so a null address cannot reach notify and ends with a
   * FALSE result.
   */
  private final CallerInfo caller;
  /**
   * When true, the rejected-call text is chosen over the missed-call text. Only the constructor
   * that takes a byte sets it.
   */
  private final boolean rejected;

  /**
   * The task's background step; all the work, from storing the entry to calling notify, happens in
   * showNotification.
   */
  @Override
  protected final Boolean doInBackground(final Object... arg0)
  {
    return this.showNotification();
  }

  @Override
  public final void onPostExecute(final Boolean result)
  {
    // The base class handles its own completion step first. The check below cannot fail on
    // unboxing, because showNotification returns only TRUE or FALSE and never null.
    super.onPostExecute(result);
    if (!result) { Logger.logError(this, "Building the notification has failed!"); }
  }

  /**
   * Posts a missed-call notice and leaves the caller's name as it is.
   */
  public MissedCallNotifier(final CallerInfo caller) { this(caller, (String)null, false); }

  /**
   * Posts a rejected-call notice instead of a missed-call one.
   */
  public MissedCallNotifier(final CallerInfo caller, byte type) { this(caller, (String)null, true); }

  /**
   * Posts a missed-call notice, using callerName in place of the caller's contact name when it has
   * text.
   */
  private MissedCallNotifier(final CallerInfo caller, final String callerName) { this(caller, callerName, false); }

  private MissedCallNotifier(final CallerInfo caller, final String callerName, final boolean rejected)
  {
    this.rejected = rejected;
    this.caller = caller;
    // The override is written into the shared CallerInfo itself, so any other code holding that
    // object sees the new name too.
    if (ValueChecks.hasText(callerName)) this.caller.contactName = callerName;
  }

  /**
   * Returns FALSE when the context is missing, the caller is missing, no entries are stored, the
   * alert is empty, the manager is null, or any exception is thrown; TRUE only after notify.
   */
  private Boolean showNotification()
  {
    try
    {
      // Takes the application-wide context, so the task needs no Context of its own.
      Context context = MainApplication.getInstance();
      if (context == null)
      {
        Logger.logError(this, "Error: trying to create a missed call notification with null Context");
        return false;
      }

      if (this.caller == null)
      {
        Logger.logError(this, "Error: trying to create a missed call notification with empty Caller");
        return false;
      }

      // The new call is stored before the list is read back, so the list below already includes
      // it.
      MissedCallEntry entry = new MissedCallEntry();
      entry.type = NotificationKind.call;
      entry.senderSip = this.caller.address;
      // Falls back to the display number when no contact name has text, so every stored message
      // line has a sender label.
      if (ValueChecks.hasText(this.caller.contactName)) { entry.senderName = this.caller.contactName; }
      else { entry.senderName = this.caller.displayNumber; }
      entry.timestamp = System.currentTimeMillis();
      // The text embeds the short clock time of this call as returned by formatClockTimeShort. The
      // same text later becomes the notification title and ticker.
      entry.message = this.rejected ?
        context.getString(R.string.notification_rejected_call, UiUtils.formatClockTimeShort(entry.timestamp)) :
        context.getString(R.string.notification_missed_call, UiUtils.formatClockTimeShort(entry.timestamp));
      NotificationStore.insertNotification(context, entry);

      // Gets all stored call-kind entries for this sender, which drive both the count and the
      // message lines. An empty list skips the whole block and the method ends with FALSE.
      List<MissedCallEntry> entries = NotificationStore.getNotifications(context, entry.senderSip, entry.type);

      Notification notification = null;
      if (ValueChecks.hasListItems(entries))
      {
        String alert = entry.message;
        // The text comes from string resources, so this guard trips only if the formatted resource
        // is empty.
        if (ValueChecks.isEmptyText(alert))
        {
          Logger.logError(this, "Error: trying to create a missed call notification with empty alert");
          notification = null;
        }
        else
        {
          boolean active       = AccountManager2.isSipLoggedIn();
          // Logged in with at least one active call selects ONGOING_CALL, a low-importance channel
          // with sound, vibration and lights off. Any other case, including calls counted while
          // logged out, selects MISSED_CALL, which has high importance.
          boolean conversation = active && CallRegistry.getInstance().countActive() > 0;
          NotificationChannelType channelType = conversation ?
            NotificationChannelType.ONGOING_CALL :
            NotificationChannelType.MISSED_CALL;
          String channelId = channelType.channelId;

          Bitmap icon = NotificationHelper.loadNotificationIcon(context, this.caller.contact);

          int priority = Notification.PRIORITY_DEFAULT;
          String contentText = "";

          final PendingIntent contentIntent;
          {
            Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
            intent.putExtra("extra_notification_type", NotificationAction.CALL_LOG.ordinal());
            // Tapping the notification broadcasts CALL_LOG. The request code is the address hash
            // plus the CALL_LOG ordinal, giving each sender its own tap PendingIntent.
            // FLAG_CANCEL_CURRENT cancels any earlier one with that code, and FLAG_IMMUTABLE keeps
            // the sending side from changing its extras.
            contentIntent = PendingIntent.getBroadcast(context,
                                             this.caller.address.hashCode() + NotificationAction.CALL_LOG.ordinal(),
                                             intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
          }

          int size = entries.size();
          // Example: three stored entries give the plural string formatted with 3; a single entry
          // gives the singular string.
          contentText = size > 1 ?             context.getResources().getString(R.string.notification_missed_call_plural_received, size) :             context.getResources().getString(R.string.notification_missed_call_received);

          // The user side of the conversation is labelled with the word_me string. Each stored
          // entry becomes one message line with its own time and sender name, in the order the
          // store returns them.
          NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(context.getString(R.string.word_me));
          for(MissedCallEntry notificationEntry: entries)
            messagingStyle.addMessage(notificationEntry.message, notificationEntry.timestamp, notificationEntry.senderName);

          NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

          builder.setContentIntent(contentIntent);
          {
            Intent eventIntent = new Intent(context, NotificationBroadcastReceiver.class);
            eventIntent.putExtra("extra_notification_type", NotificationAction.DISMISSED.ordinal());
            eventIntent.putExtra("extra_call_sender_sip", this.caller.address);
            // Broadcast when the notification is swiped away, carrying the sender address. Without
            // FLAG_CANCEL_CURRENT, a matching PendingIntent that already exists is returned
            // unchanged, extras included.
            PendingIntent deleteIntent = PendingIntent.getBroadcast(context,
                                             this.caller.address.hashCode() + NotificationAction.DISMISSED.ordinal(), eventIntent, PendingIntent.FLAG_IMMUTABLE);
            builder.setDeleteIntent(deleteIntent);
          }

          builder.setSmallIcon(R.drawable.stat_notify_missed_call);
          builder.setLargeIcon(icon);
          // Auto-cancel removes the notification once it is tapped.
          builder.setAutoCancel(true);
          // Private visibility hides the content on a secure lock screen; public visibility shows
          // it in full.
          builder.setVisibility(AppConfig.getInstance().isNotificationPrivate() ?
            Notification.VISIBILITY_PRIVATE : Notification.VISIBILITY_PUBLIC);
          // PRIORITY_MAX when not logged in, otherwise PRIORITY_DEFAULT. Priority only matters
          // below API 26; from API 26 on, the channel's importance decides.
          builder.setPriority(!active ? Notification.PRIORITY_MAX : priority);

          // Below API 26 there are no channels to carry sound, vibration or lights, so the alert
          // settings are applied to the builder instead.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) NotificationHelper.applyAlertSettings(builder);

          // The call and reply buttons are added only when the setting is on, and each depends on
          // its own data being present.
          if (AppConfig.getInstance().isEnableNotificationActions())
          {
            //Add a call action.
            if (ValueChecks.hasText(this.caller.address))
            {
              int callActionIcon = IconResources.DarkIcon.ab_call.resId;
              String callActionTitle = context.getString(R.string.word_call);

              Intent eventIntent = new Intent(context, NotificationBroadcastReceiver.class);

              // With a known contact phone, its number and label are used. Otherwise the user part
              // of the SIP address is the number to dial. The shown number is then either that
              // user part run through NumberFormatter or the raw address, depending on the
              // formatting setting.
              if (this.caller.contactPhone != null)
              {
                eventIntent.putExtra("extra_number_outgoing_call", this.caller.contactPhone.getDisplayNumber());
                eventIntent.putExtra("extra_display_number_outgoing_call", this.caller.contactPhone.getDisplayLabel());
              }
              else
              {
                eventIntent.putExtra("extra_number_outgoing_call",
                                     SipAddressUtils.getUserFromAddress(this.caller.address));
                String displayNumber = AppConfig.getInstance().isEnableDisplayNumberFormatting() ?
                                       NumberFormatter.format(SipAddressUtils.getUserFromAddress(this.caller.address)) :
                                       this.caller.address;
                eventIntent.putExtra("extra_display_number_outgoing_call", displayNumber);
              }

              if (ValueChecks.hasText(this.caller.contactName))
                eventIntent.putExtra("extra_name_outgoing_call", this.caller.contactName);

              if (this.caller.contact != null)
                eventIntent.putExtra("extra_name_contact_id", this.caller.contact.sourceType);

              eventIntent.putExtra("extra_call_sender_sip", this.caller.address);
              // The START_CALL ordinal tells the receiver which button was pressed. It also shifts
              // the request code, so this PendingIntent does not cancel the tap or dismiss one for
              // the same sender.
              eventIntent.putExtra("extra_notification_type",
                                   NotificationAction.START_CALL.ordinal());
              PendingIntent intentCall = PendingIntent.getBroadcast(context,
                                             this.caller.address.hashCode() + NotificationAction.START_CALL.ordinal(), eventIntent,
                                             PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
              builder.addAction(callActionIcon, callActionTitle, intentCall);
            }

            //Add an action to reply.
            if (this.caller.contactAddress != null && ValueChecks.hasText(this.caller.contactAddress.jid))
            {
              // The reply button appears only when the contact has a jid with text. Its request
              // code comes from the jid hash rather than the SIP address, and the jid is sent as
              // destination_number.
              int replyActionIcon = IconResources.DarkIcon.ab_reply.resId;
              String replyActionTitle = context.getString(R.string.word_reply);
              final String formattedDestination = this.caller.contactAddress.jid;
              {
                Intent replyIntent = new Intent(context, NotificationBroadcastReceiver.class);
                replyIntent.putExtra("extra_notification_type", NotificationAction.CHAT.ordinal());
                replyIntent.putExtra("destination_number", formattedDestination);
                replyIntent.putExtra("extra_call_sender_sip", this.caller.address);
                PendingIntent intent = PendingIntent.getBroadcast(context,
                                               formattedDestination.hashCode() + NotificationAction.CHAT.ordinal(),
                                               replyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(replyActionIcon, replyActionTitle, intent);
              }
            }
          } //end notification actions

          // The badge number equals the count of stored entries for this sender, the same value
          // used to choose contentText.
          builder.setNumber(size);
          // The newest call's text is the title and ticker; earlier calls appear only as message
          // lines.
          builder.setContentTitle(alert);
          builder.setTicker(alert);
          builder.setContentText(contentText);
          builder.setStyle(messagingStyle);
          notification = builder.build();
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification == null || notificationManager == null) { return Boolean.FALSE; }
        else
        {
          // The id is the address hash plus the call ordinal. A later call from the same address
          // notifies with the same id, so the shown notification is replaced by one with the
          // longer list.
          int id = this.caller.address.hashCode() + NotificationKind.call.ordinal();
          notificationManager.notify(id, notification);
          return Boolean.TRUE;
        }
      } //prepare notification
    }
    catch (Exception ex) { ex.printStackTrace(); }
    // Reached when the entry list is empty, or after any exception, whose stack trace is printed.
    return Boolean.FALSE;
  }

  /**
   * Same steps as onPostExecute, but unboxes through booleanValue, so the result passed in must
   * not be null.
   */
  private void handleResult(final Boolean result)
  {
    super.onPostExecute(result);
    if (!result.booleanValue()) Logger.logError(this, "Building the notification has failed!");
  }

  /**
   * Builds the same notification as the block inside showNotification from a given entry list and
   * alert. It returns null for empty alert text, and it neither stores entries nor calls notify.
   */
  private Notification buildNotification(final Context context,
                                        final List<MissedCallEntry> entries,
                                        final String alert)
  {
    if (ValueChecks.isEmptyText(alert))
    {
      Logger.logError(this, "Error: trying to create a missed call notification with empty alert");
      return null;
    }

    boolean active       = AccountManager2.isSipLoggedIn();
    boolean conversation = active && CallRegistry.getInstance().countActive() > 0;
    NotificationChannelType channelType = conversation ?
      NotificationChannelType.ONGOING_CALL :
      NotificationChannelType.MISSED_CALL;
    String channelId = channelType.channelId;

    Bitmap icon = NotificationHelper.loadNotificationIcon(context, this.caller.contact);

    int priority = Notification.PRIORITY_DEFAULT;
    String contentText = "";

    final PendingIntent contentIntent;
    {
      Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
      intent.putExtra("extra_notification_type", NotificationAction.CALL_LOG.ordinal());
      contentIntent = PendingIntent.getBroadcast(context,
                                       this.caller.address.hashCode() + NotificationAction.CALL_LOG.ordinal(),
                                       intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    int size = entries.size();
    // Same count rule: more than one entry picks the plural string with the count.
    contentText = size > 1 ?             context.getResources().getString(R.string.notification_missed_call_plural_received, size) :             context.getResources().getString(R.string.notification_missed_call_received);

    NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(context.getString(R.string.word_me));
    for(MissedCallEntry entry: entries)
      messagingStyle.addMessage(entry.message, entry.timestamp, entry.senderName);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

    builder.setContentIntent(contentIntent);
    {
      Intent eventIntent = new Intent(context, NotificationBroadcastReceiver.class);
      eventIntent.putExtra("extra_notification_type", NotificationAction.DISMISSED.ordinal());
      eventIntent.putExtra("extra_call_sender_sip", this.caller.address);
      PendingIntent deleteIntent = PendingIntent.getBroadcast(context,
                                       this.caller.address.hashCode() + NotificationAction.DISMISSED.ordinal(), eventIntent, PendingIntent.FLAG_IMMUTABLE);
      builder.setDeleteIntent(deleteIntent);
    }

    builder.setSmallIcon(R.drawable.stat_notify_missed_call);
    builder.setLargeIcon(icon);
    builder.setAutoCancel(true);
    builder.setVisibility(AppConfig.getInstance().isNotificationPrivate() ?
      Notification.VISIBILITY_PRIVATE : Notification.VISIBILITY_PUBLIC);
    // As in showNotification, maximum priority applies only when not logged in.
    builder.setPriority(!active ? Notification.PRIORITY_MAX : priority);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) NotificationHelper.applyAlertSettings(builder);

    if (AppConfig.getInstance().isEnableNotificationActions())
    {
      //Add a call action.
      if (ValueChecks.hasText(this.caller.address))
      {
        int callActionIcon = IconResources.DarkIcon.ab_call.resId;
        String callActionTitle = context.getString(R.string.word_call);

        Intent eventIntent = new Intent(context, NotificationBroadcastReceiver.class);

        if (this.caller.contactPhone != null)
        {
          eventIntent.putExtra("extra_number_outgoing_call", this.caller.contactPhone.getDisplayNumber());
          eventIntent.putExtra("extra_display_number_outgoing_call", this.caller.contactPhone.getDisplayLabel());
        }
        else
        {
          eventIntent.putExtra("extra_number_outgoing_call",
                               SipAddressUtils.getUserFromAddress(this.caller.address));
          String displayNumber = AppConfig.getInstance().isEnableDisplayNumberFormatting() ?
                                 NumberFormatter.format(SipAddressUtils.getUserFromAddress(this.caller.address)) :
                                 this.caller.address;
          eventIntent.putExtra("extra_display_number_outgoing_call", displayNumber);
        }

        if (ValueChecks.hasText(this.caller.contactName))
          eventIntent.putExtra("extra_name_outgoing_call", this.caller.contactName);

        if (this.caller.contact != null)
          eventIntent.putExtra("extra_name_contact_id", this.caller.contact.sourceType);

        eventIntent.putExtra("extra_call_sender_sip", this.caller.address);
        eventIntent.putExtra("extra_notification_type",
                             NotificationAction.START_CALL.ordinal());
        PendingIntent intentCall = PendingIntent.getBroadcast(context,
                                       this.caller.address.hashCode() + NotificationAction.START_CALL.ordinal(), eventIntent,
                                       PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(callActionIcon, callActionTitle, intentCall);
      }

      //Add an action to reply.
      if (this.caller.contactAddress != null && ValueChecks.hasText(this.caller.contactAddress.jid))
      {
        int replyActionIcon = IconResources.DarkIcon.ab_reply.resId;
        String replyActionTitle = context.getString(R.string.word_reply);
        final String formattedDestination = this.caller.contactAddress.jid;
        {
          Intent replyIntent = new Intent(context, NotificationBroadcastReceiver.class);
          replyIntent.putExtra("extra_notification_type", NotificationAction.CHAT.ordinal());
          replyIntent.putExtra("destination_number", formattedDestination);
          replyIntent.putExtra("extra_call_sender_sip", this.caller.address);
          PendingIntent intent = PendingIntent.getBroadcast(context,
                                         formattedDestination.hashCode() + NotificationAction.CHAT.ordinal(),
                                         replyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
          builder.addAction(replyActionIcon, replyActionTitle, intent);
        }
      }
    } //end notification actions

    builder.setNumber(size);
    builder.setContentTitle(alert);
    builder.setTicker(alert);
    builder.setContentText(contentText);
    builder.setStyle(messagingStyle);
    return builder.build();
  }

  /**
   * The dismiss PendingIntent on its own; request code is the address hash plus the DISMISSED
   * ordinal, with no cancel flag.
   */
  private PendingIntent dismissIntent(final Context context)
  {
    Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
    intent.putExtra("extra_notification_type", NotificationAction.DISMISSED.ordinal());
    intent.putExtra("extra_call_sender_sip", this.caller.address);
    return PendingIntent.getBroadcast(context,
                                      this.caller.address.hashCode() + NotificationAction.DISMISSED.ordinal(),
                                      intent, PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Shares its request code with the tap PendingIntent built in showNotification for the same
   * sender, so calling this cancels that one and replaces it.
   */
  private PendingIntent callLogIntent(final Context context)
  {
    Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
    intent.putExtra("extra_notification_type", NotificationAction.CALL_LOG.ordinal());
    return PendingIntent.getBroadcast(context,
                                      this.caller.address.hashCode() + NotificationAction.CALL_LOG.ordinal(),
                                      intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Call-back PendingIntent with the same extras and request code as the call button in
   * showNotification. The phone-versus-address choice follows the same rule.
   */
  private PendingIntent startCallIntent(final Context context)
  {
    Intent intent = new Intent(context, NotificationBroadcastReceiver.class);

    if (this.caller.contactPhone != null)
    {
      intent.putExtra("extra_number_outgoing_call",
                      this.caller.contactPhone.getDisplayNumber());
      intent.putExtra("extra_display_number_outgoing_call",
                      this.caller.contactPhone.getDisplayLabel());
    }
    else
    {
      intent.putExtra("extra_number_outgoing_call",
                      SipAddressUtils.getUserFromAddress(this.caller.address));
      String displayNumber = AppConfig.getInstance().isEnableDisplayNumberFormatting() ?
                             NumberFormatter.format(SipAddressUtils.getUserFromAddress(this.caller.address)) : this.caller.address;
      intent.putExtra("extra_display_number_outgoing_call", displayNumber);
    }

    if (ValueChecks.hasText(this.caller.contactName))
      intent.putExtra("extra_name_outgoing_call", this.caller.contactName);
    if (this.caller.contact != null)
      intent.putExtra("extra_name_contact_id", this.caller.contact.sourceType);
    intent.putExtra("extra_call_sender_sip", this.caller.address);
    intent.putExtra("extra_notification_type", NotificationAction.START_CALL.ordinal());
    return PendingIntent.getBroadcast(context,
                                      this.caller.address.hashCode() + NotificationAction.START_CALL.ordinal(),
                                      intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * The number must be non-null, since its hash plus the CHAT ordinal forms the request code.
   */
  private PendingIntent chatIntent(final Context context, final String number)
  {
    Intent replyIntent = new Intent(context, NotificationBroadcastReceiver.class);
    replyIntent.putExtra("extra_notification_type", NotificationAction.CHAT.ordinal());
    replyIntent.putExtra("destination_number", number);
    replyIntent.putExtra("extra_call_sender_sip", this.caller.address);
    return PendingIntent.getBroadcast(context,
                                      number.hashCode() + NotificationAction.CHAT.ordinal(),
                                      replyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

} //end class
