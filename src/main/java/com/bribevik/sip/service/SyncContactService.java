/*
 * Runs contact synchronisation as a ContactSyncTask on a thread pool, with at most one task marked
 * running at a time. A start request that finds a sync running is retried every 250 ms through
 * ServiceHandler messages until a FINISHED SyncContactEvent clears the running flag. Once the
 * contacts permission is held, a ContentObserver on the contacts provider schedules a sync 15
 * seconds after outside changes. The flags are static, so all instances share them, and
 * unregisterListeners clears them.
 */
package com.bribevik.sip.service;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import com.bribevik.sip.event.SyncContactEvent;
import com.bribevik.utils.events.ServiceEvent;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ActivityHelper;
import unnamed.AccountManager2;
import unnamed.AsyncTaskExecutor;
import unnamed.ContactSyncTask;
import unnamed.CoreService;
import unnamed.EventBroadcaster;
import unnamed.Logger;
import unnamed.UiEvent;

public class SyncContactService extends CoreService {

    private static final int RETRY_DELAY = 250; // In ms
    private static final int SYNC_DELAY = 15000; // In ms
    private static final AtomicBoolean syncRunning = new AtomicBoolean(false);
    private static final AtomicBoolean syncQueued = new AtomicBoolean(false);
    private static final AtomicBoolean observerRegistered = new AtomicBoolean(false);
    private static final AtomicBoolean permissionGranted = new AtomicBoolean(false);

    public final Handler handler = new ServiceHandler(this);
    private ContactObserver contactObserver;

    static final class ServiceHandler extends Handler {
        /**
         * Held weakly so a pending delayed message does not keep a stopped service alive. Messages
         * arriving after it is gone are dropped.
         */
        final WeakReference<SyncContactService> serviceRef;

        ServiceHandler(SyncContactService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            SyncContactService service = serviceRef.get();
            if (msg == null || service == null) return;

            // msg.what carries a UiEvent ordinal, as set by scheduleRetry.
            UiEvent event = UiEvent.fromOrdinal(msg.what);

            Logger.logVerbose(SyncContactService.class, "MESSAGE RECEIVED: %s", event);

            switch (event) {
                case RETRY_CONTACT_SYNC:
                    service.startContactSync();
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        EventBroadcaster.registerIfNeeded(this);
        AccountManager2.getInstance().addListener(this);
        contactObserver = new ContactObserver();
        // A first sync runs at creation whether or not the permission is held; only the observer
        // needs it.
        startContactSync();
        if (hasContactsPermission()) {
            registerObserver();
        }
    }

    @Override
    public final void unregisterListeners() {
        EventBroadcaster.unregisterIfNeeded(this);
        getContentResolver().unregisterContentObserver(contactObserver);
        handler.removeMessages(UiEvent.RETRY_CONTACT_SYNC.ordinal());
        AccountManager2.getInstance().removeListener(this);
        syncRunning.set(false);
        syncQueued.set(false);
        observerRegistered.set(false);
        permissionGranted.set(false);
        super.unregisterListeners();
    }

    public void onEventMainThread(ServiceEvent event) {

        // This switch only logs events of the SYNC_CONTACTS and GENERAL groups; the next switch
        // handles the actions.
        switch (ServiceEvent.Action.groupOf(event.action)) {
            case ServiceEvent.Action.Group.SYNC_CONTACTS:
                // No break
            case ServiceEvent.Action.Group.GENERAL:
                Logger.logInfo(this, "Received ServiceEvent: %s", event.action);
                break;
            default:
                break;
        }

        switch (event.action) {
            case STOP:
                // No break
            case SYNC_CONTACTS_STOP:
                stopSelf();
                break;
            case SYNC_CONTACTS_START:
                if (hasContactsPermission()) {
                    registerObserver();
                }
                startContactSync();
                break;
        }
    }

    public void onEventMainThread(SyncContactEvent event) {
        switch (event.state) {
            case FINISHED:
                syncRunning.set(false);
                break;
        }
    }

    private void startContactSync() {
        // compareAndSet makes the check and the set one step, so only one caller starts a task,
        // and a losing caller retries after 250 ms. If a sync runs for 1 s, the retry keeps
        // rescheduling itself, and one more sync starts after FINISHED arrives.
        if (syncRunning.compareAndSet(false, true)) {
            AsyncTaskExecutor.executeOnThreadPool(new ContactSyncTask());
        } else {
            scheduleRetry(RETRY_DELAY);
        }
    }

    private boolean hasContactsPermission() {
        // Only a granted result is cached. A denial is checked again on every call, so a later
        // grant is picked up.
        if (!permissionGranted.get()) {
            permissionGranted.set(ActivityHelper.hasPermission(this, "android.permission.READ_CONTACTS"));
        }
        return permissionGranted.get();
    }

    private void registerObserver() {
        // Registers only once. notifyForDescendants is true, so changes under any contacts sub-URI
        // are reported too.
        if (observerRegistered.compareAndSet(false, true)) {
            getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI,
                    true, contactObserver);
        }
    }

    private void scheduleRetry(int delay) {
        // Any pending retry is dropped first, so only the latest request's delay counts. Changes
        // at 0 s and 10 s give one sync at about 25 s.
        handler.removeMessages(UiEvent.RETRY_CONTACT_SYNC.ordinal());
        handler.sendMessageDelayed(handler.obtainMessage(UiEvent.RETRY_CONTACT_SYNC.ordinal()), delay);
    }

    final class ContactObserver extends ContentObserver {

        ContactObserver() {
            // No Handler is passed, so onChange is not posted to a looper. The sync itself is
            // still started from the service handler's messages.
            super(null);
        }

        @Override
        public final boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            // Bursts of changes collapse into one delayed sync
            if (!selfChange) {
                scheduleRetry(SYNC_DELAY);
            }
        }

    }
}
