/*
 * List fragment with a toolbar loading indicator and a one-shot deferred click. On resume it shows
 * the progress bar while XmppConnectionState reports busy and hides it otherwise, provided a bar
 * was set and the app config enables toolbar loading indicators.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

public class ProgressFragment extends ToolbarFragment
{
    protected ProgressBar progressBar;

    protected View pendingView = null;

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
    }

    private void setProgressBar( ProgressBar progressBar )
    {
        this.progressBar = progressBar;
    }

    public final void setProgressVisible( boolean visible )
    {
        // Without a progress bar, or with the config flag off, visibility is left unchanged.
        if( progressBar != null && AppConfig.getInstance().isShowToolbarLoadingIndicator() )
        {
            progressBar.setVisibility( visible ? View.VISIBLE : View.GONE );
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        XmppConnectionState xmppConnectionState = XmppConnectionState.getInstance();

        setProgressVisible( xmppConnectionState.isBusy() );
    }

    private void setPendingView( View view )
    {
        pendingView = view;
    }

    /**
     * Clicks the pending view once and forgets it.
     */
    public final void performPendingClick()
    {
        if( pendingView != null )
        {
            // callOnClick runs only the click listener, without the click sound or accessibility
            // event of performClick.
            pendingView.callOnClick();

            pendingView = null;
        }
    }
}
