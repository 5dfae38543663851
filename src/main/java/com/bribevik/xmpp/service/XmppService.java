/*
 * Holds the app's XMPP connection as a service. On creation it registers with EventBroadcaster and
 * AccountManager2. Every start command calls registerXmpp. shutdown drops both registrations and
 * disconnects before the base class shuts down. At runtime ServiceEvents drive it: XMPP_START
 * registers, XMPP_RESTART reconnects, and XMPP_STOP or STOP stop the service.
 */
package com.bribevik.xmpp.service;

import android.content.Intent;

import com.bribevik.utils.events.ServiceEvent;
import com.bribevik.xmpp.events.XmppStatusEvent;

import unnamed.AccountManager2;
import unnamed.AsyncTaskExecutor;
import unnamed.CoreService;
import unnamed.EventBroadcaster;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.PresenceManager;
import unnamed.ReconnectTask;
import unnamed.XmppConnectionState;
import unnamed.XmppManager;

public class XmppService extends CoreService {

    @Override
    public void onCreate() {
        super.onCreate();

        EventBroadcaster.registerIfNeeded(this);
        AccountManager2.getInstance().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, repeated starts included. The return value comes from
        // CoreService.
        XmppManager.getInstance().registerXmpp();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final void shutdown() {
        // The registrations are dropped before disconnecting, and the base shutdown runs last.
        EventBroadcaster.unregisterIfNeeded(this);
        AccountManager2.getInstance().unregister(this);
        XmppManager.disconnect();

        super.shutdown();
    }

    public void onEventMainThread(ServiceEvent serviceEvent) {
        // Logs only actions in the XMPP and GENERAL groups. SIP and contact-sync actions are not
        // logged and, like DELAY_SERVICE_END, match no case in the switch below.
        switch (ServiceEvent.Action.groupOf(serviceEvent.action)) {
            case ServiceEvent.Action.Group.XMPP:
            case ServiceEvent.Action.Group.GENERAL:
                Logger.logInfo(this, "Received ServiceEvent: %s", serviceEvent.action);
                break;
        }

        switch (serviceEvent.action) {
            case XMPP_START: {
                XmppManager.getInstance().registerXmpp();
                break;
            }

            case XMPP_RESTART: {
                XmppManager xmpp = XmppManager.getInstance();

                // A restart needs stored credentials. Without them it logs an error and does
                // nothing else.
                if (!xmpp.hasCredentials()) {
                    Logger.logError(xmpp, "Can't restart Xmpp register because of missing credentials!");
                    break;
                }

                // Restarts only when a PresenceManager exists and the current status is not
                // LOGIN_START, so a second XMPP_RESTART during a login is ignored. It posts
                // LOGIN_START first, tagged with the manager as source, then resets the manager
                // and runs ReconnectTask on the thread pool.
                if (PresenceManager.getInstance() != null &&
                        XmppConnectionState.getInstance().status != XmppStatusEvent.Status.LOGIN_START) {
                    EventBus.getInstance().post(new XmppStatusEvent(XmppStatusEvent.Status.LOGIN_START).from(xmpp));
                    xmpp.reset();
                    AsyncTaskExecutor.executeOnThreadPool(new ReconnectTask(), new Void[0]);
                }
                break;
            }

            // XMPP_STOP and STOP both stop the whole service. The SIP and contact-sync stop
            // actions are not handled here.
            case XMPP_STOP:
            case STOP:
                stopSelf();
                break;
        }
    }
}
