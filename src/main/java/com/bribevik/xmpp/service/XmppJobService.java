/*
 * Runs a scheduled XMPP job. onStartJob reads the job type from the job extras, plus room and
 * sender JIDs for JOIN_MUC. Only when the app has been quit does it register for events, start
 * XMPP registration and keep the job open. The job then advances on XmppStatusEvent: at
 * MESSAGE_SYNC_END, DATA_SYNC and MESSAGE_RESEND finish with success, while JOIN_MUC first joins
 * and stores the room and starts an invitation notification. DISCONNECT_OR_ERROR finishes with
 * failure. Both finish paths wait 2000 ms on a Handler before unregistering and tearing XMPP down.
 * The fields are set in onStartJob and read by these later callbacks.
 */
package com.bribevik.xmpp.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.PersistableBundle;

import com.bribevik.xmpp.events.XmppStatusEvent;

import net.vtr.softphone.R;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import unnamed.AppConfig;
import unnamed.AppSettings;
import unnamed.AsyncTaskExecutor;
import unnamed.ChatUtils;
import unnamed.EventBroadcaster;
import unnamed.GroupInvitationNotificationTask;
import unnamed.GroupMessageStore;
import unnamed.Logger;
import unnamed.PresenceManager;
import unnamed.RoomDatabase;
import unnamed.ValueChecks;
import unnamed.XmppManager;
import unnamed.XmppTaskType;

public class XmppJobService extends JobService {
    private XmppTaskType job;
    private String roomJid;
    private String senderJid;
    private JobParameters jobParameters;

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParameters = params;

        try {
            PersistableBundle extras = params.getExtras();
            // A missing job_id falls back to the EXCEPTION ordinal, which the check below sends
            // down the failure path.
            job = XmppTaskType.fromOrdinal(extras.getInt("job_id", XmppTaskType.EXCEPTION.ordinal()));
            // Throwing here lands in the catch below, which starts a delayed failure finish with
            // reschedule and returns false.
            if (job == XmppTaskType.EXCEPTION) {
                throw new NullPointerException("Can't run job without valid JOB_ID");
            }

            // Only JOIN_MUC reads room and sender JIDs, and both must be non-empty. Other job
            // types leave these fields untouched.
            if (job == XmppTaskType.JOIN_MUC) {
                roomJid = extras.getString("room_jid");
                senderJid = extras.getString("sender_jid");
                if (ValueChecks.isEmptyText(roomJid) || ValueChecks.isEmptyText(senderJid)) {
                    throw new NullPointerException("Can't run JOIN_MUC job without senderJid and roomJid");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishWithFailure(true);
            return false;
        }

        // Registration happens before registerXmpp is called. The not-quit branch below and both
        // finish methods call unregisterIfNeeded.
        EventBroadcaster.registerIfNeeded(this);

        Logger.logInfo(this, "Running scheduled JobService, App running: %b", !AppSettings.getInstance().isHasBeenQuit());

        // Returning true tells JobScheduler the work continues asynchronously. The job stays open
        // until a finish method calls jobFinished.
        if (AppSettings.getInstance().isHasBeenQuit()) {
            XmppManager.getInstance().contactSyncPending = true;
            XmppManager.getInstance().registerXmpp();
            return true;
        }

        // When the app was not quit, the job does nothing: the registration is undone and false
        // reports the job as already complete.
        EventBroadcaster.unregisterIfNeeded(this);
        return false;
    }

    /**
     * The system calls this when it stops the job early, and returning true asks JobScheduler to
     * reschedule. finishWithFailure(false) still tears XMPP down after 2000 ms but does not call
     * jobFinished.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        finishWithFailure(false);
        return true;
    }

    /**
     * After 2000 ms this unregisters and calls XmppManager.destroy. It calls jobFinished, asking
     * for a reschedule, only when reschedule is true. Unlike finishWithSuccess, it destroys the
     * manager rather than only disconnecting.
     */
    private void finishWithFailure(boolean reschedule) {
        Logger.logError(this, "XmppJobService FAILURE, JOB_ID: %s", job);

        // A Handler built with no arguments uses the calling thread's Looper, so the delayed run
        // happens on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo(this, "XmppJobService finished after delay of %d seconds", 2);

                EventBroadcaster.unregisterIfNeeded(XmppJobService.this);

                XmppManager.getInstance().destroy();

                if (reschedule) {
                    jobFinished(jobParameters, true);
                }
            }
        }, 2000);
    }

    /**
     * After 2000 ms it unregisters, disconnects from XMPP and finishes the job without
     * rescheduling.
     */
    private void finishWithSuccess() {
        Logger.logInfo(this, "XmppJobService SUCCESS, JOB_ID: %s", job);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo(this, "XmppJobService finished after delay of %d seconds", 2);

                EventBroadcaster.unregisterIfNeeded(XmppJobService.this);

                XmppManager.disconnect();

                jobFinished(jobParameters, false);
            }
        }, 2000);
    }

    /**
     * Called only from onEventMainThread at MESSAGE_SYNC_END for a JOIN_MUC job, so roomJid and
     * senderJid were already checked in onStartJob. It runs the join, room-info fetch, storage and
     * notification steps in order. Any exception along the way skips the rest and finishes with
     * failure and reschedule.
     */
    private void joinMucRoom() {
        try {
            MultiUserChat multiUserChat = MultiUserChatManager.getInstanceFor(PresenceManager.getInstance().connection)
                    .getMultiUserChat(JidCreate.entityBareFrom(roomJid));

            // Joins under the nickname from the xmpp_username string resource, and only when not
            // already joined, so the same MultiUserChat is not joined twice.
            if (!multiUserChat.isJoined()) {
                multiUserChat.join(Resourcepart.from(AppConfig.getInstance().getStringById(R.string.xmpp_username)));
            }

            // load room description
            RoomInfo info = MultiUserChatManager.getInstanceFor(PresenceManager.getInstance().connection)
                    .getRoomInfo(JidCreate.entityBareFrom(roomJid));
            String description = ChatUtils.getRoomName(this, multiUserChat, info);
            // Text that isEmptyText flags is replaced with an empty string before it is stored and
            // shown in the notification.
            if (ValueChecks.isEmptyText(description)) {
                description = "";
            }

            // The room row is saved before the self-join event and the notification, which use the
            // same room JID and description.
            RoomDatabase.saveRoom(this, roomJid, description);
            GroupMessageStore.insertSelfJoinEvent(this, roomJid, description);

            // start notification
            AsyncTaskExecutor.executeTask(
                    new GroupInvitationNotificationTask(roomJid, description, senderJid),
                    new Void[0]
            );


            // Reached after executeTask returns, so the 2000 ms success delay starts then.
            finishWithSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            finishWithFailure(true);
        }
    }

    /**
     * Only MESSAGE_SYNC_END and DISCONNECT_OR_ERROR act, and all other statuses are ignored. At
     * MESSAGE_SYNC_END, a job type not listed in the inner switch does nothing and leaves the job
     * open.
     */
    public void onEventMainThread(XmppStatusEvent event) {
        if (event == null) {
            return;
        }

        switch (event.status) {
            case MESSAGE_SYNC_END:
                switch (job) {
                    case DATA_SYNC:
                        finishWithSuccess();
                        break;

                    // only join room when message sync is finished
                    case JOIN_MUC:
                        joinMucRoom();
                        break;
                    case MESSAGE_RESEND:
                        finishWithSuccess();
                        break;
                }
                break;

            // Any disconnect or error fails the job with reschedule, whatever the job type.
            case DISCONNECT_OR_ERROR:
                finishWithFailure(true);
                break;
        }
    }
}
