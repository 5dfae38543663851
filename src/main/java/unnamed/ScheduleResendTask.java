/*
 * Schedules a background job that retries sending pending XMPP messages, but only when the
 * database reports at least one pending message. scheduleResend passes the MESSAGE_RESEND task
 * type, with its ordinal as job_id, to ChatUtils.scheduleJob and returns that result, which
 * onPostExecute logs. A missing application, no pending messages or an exception yield false.
 */
package unnamed;

import android.os.PersistableBundle;

import com.bribevik.sip.MainApplication;

public final class ScheduleResendTask extends EventAsyncTask {

    @Override
    protected Object doInBackground(Object[] objects) {
        return scheduleResend();
    }

    @Override
    public void onPostExecute(Object result) {
        Boolean b = (Boolean) result;
        super.onPostExecute(b);
        Logger.logInfo(this, "Scheduled retry sending Xmpp messages: %b", b);
    }

    public ScheduleResendTask() {
    }

    private Boolean scheduleResend() {
        try {
            final MainApplication context = MainApplication.getInstance();
            if (context != null) {
                final int msgCount = MessageManager.countPendingMessages(context);
                Logger.logVerbose(this, "Count unacknowledged messages: %d", msgCount);
                if (msgCount <= 0) {
                    return false;
                }
                Logger.logInfo(this, "Scheduling retry sending Xmpp messages when connectivity is available again");
                final XmppTaskType type = XmppTaskType.MESSAGE_RESEND;
                final PersistableBundle extras = new PersistableBundle();
                // The job id is the enum ordinal, so reordering the XmppTaskType constants changes
                // the id that the scheduled job carries.
                extras.putInt("job_id", type.ordinal());
                return ChatUtils.scheduleJob(context, extras, type);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void logScheduleResult(Boolean b) {
        super.onPostExecute(b);
        Logger.logInfo(this, "Scheduled retry sending Xmpp messages: %b", b);
    }
}
