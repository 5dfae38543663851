/*
 * Pings the user's XMPP server on a background thread and logs the outcome on the main thread; the
 * constructor rejects a null ping manager.
 */
package unnamed;

import org.jivesoftware.smackx.ping.PingManager;

public final class PingTask extends EventAsyncTask<Object, Void, Boolean> {
    private final PingManager pingManager;

    public PingTask(PingManager pingManager)
    {
        if (pingManager == null) throw new NullPointerException("PingManager cannot be null!");
        this.pingManager = pingManager;
    }

    @Override
    protected final Boolean doInBackground(Object... params)
    {
        return pingServer();
    }

    @Override public final void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        Logger.logVerbose(this, "Ping result: %b", result);
    }

    private Boolean pingServer()
    {
        try {
            return pingManager.pingMyServer();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
