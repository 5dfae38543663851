/*
 * Broadcasts two fixed heartbeat intents through the given context; both intents are built once in
 * the constructor and reused on every send.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public final class HeartbeatSender {
    protected final Context context;
    protected final Intent gtalkHeartbeat;
    protected final Intent mcsHeartbeat;

    public HeartbeatSender(Context appContext) {
        this.context = appContext;
        this.gtalkHeartbeat = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
        this.mcsHeartbeat = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
    }

    public final void sendHeartbeat() {
        // Any failure while sending is swallowed, so the second broadcast is skipped if the first
        // throws.
        try {
            Logger.logInfo(this, "sending heart beat to keep gcm alive");
            this.context.sendBroadcast(this.gtalkHeartbeat);
            this.context.sendBroadcast(this.mcsHeartbeat);
        } catch (Exception e) {
        }
    }
}
