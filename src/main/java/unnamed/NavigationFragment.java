/*
 * Map fragment built on the Maps SDK's SupportMapFragment that announces its lifecycle on the
 * shared EventBus. Each of its nine lifecycle overrides calls the superclass first, so the map
 * fragment has done its own work, and then posts a FragmentEvent naming this fragment and the
 * state reached. EventBroadcaster registration is requested on attach, start and resume, and
 * released on pause. Private helpers can point the activity's support action bar at a toolbar and
 * set its title and subtitle; each looks the bar up through getActionBar and does nothing when it
 * is null.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.SupportMapFragment;
import androidx.appcompat.widget.Toolbar;

import com.bribevik.sip.event.DummyEvent;
import com.bribevik.sip.event.FragmentEvent;

import net.vtr.softphone.R;

public class NavigationFragment extends SupportMapFragment
{
    @Override
    public void onAttach( @NonNull Context context )
    {
        super.onAttach( context );

        // Repeated in onStart and onResume because onPause releases the registration, and
        // returning from pause goes through onResume but not onAttach.
        EventBroadcaster.registerIfNeeded( this );

        EventBus.getDefault().post( new FragmentEvent( this, FragmentEvent.State.Attach ) );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        EventBus.getDefault().post( new FragmentEvent( this, FragmentEvent.State.Create ) );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        EventBus.getDefault().post( new FragmentEvent( this, FragmentEvent.State.ActivityCreated ) );
    }

    @Override
    public void onStart()
    {
        super.onStart();

        EventBroadcaster.registerIfNeeded( this );

        EventBus.getDefault().post( new FragmentEvent( this, FragmentEvent.State.Start ) );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        EventBroadcaster.registerIfNeeded( this );

        EventBus.getDefault().post( new FragmentEvent( this, FragmentEvent.State.Resume ) );
    }

    @Override
    public void onPause()
    {
        super.onPause();

        EventBus.getDefault().post( new FragmentEvent( this, FragmentEvent.State.Pause ) );

        // Released after the Pause event is posted; onResume requests registration again.
        EventBroadcaster.unregisterIfNeeded( this );
    }

    @Override
    public void onStop()
    {
        super.onStop();

        EventBus.getDefault().post( new FragmentEvent( this, FragmentEvent.State.Stop ) );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        EventBus.getDefault().post( new FragmentEvent( this, FragmentEvent.State.Destroy ) );
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        EventBus.getDefault().post( new FragmentEvent( this, FragmentEvent.State.Detach ) );
    }

    /**
     * Needs a Toolbar under the id toolbar in the given root view; any other view type there fails
     * the cast.
     */
    private void setupToolbar( View rootView )
    {
        // The activity is cast to AppCompatActivity, so hosting in any other activity type throws.
        if( getActivity() != null )
        {
            ( (AppCompatActivity) getActivity() ).setSupportActionBar( (Toolbar) rootView.findViewById( R.id.toolbar ) );
        }
    }

    /**
     * @return the support action bar of the activity, or null if there is none
     */
    @Nullable
    private ActionBar getActionBar()
    {
        // Null before onAttach and after onDetach, when the fragment has no host activity.
        if( getActivity() != null )
        {
            return ( (AppCompatActivity) getActivity() ).getSupportActionBar();
        }
        else
        {
            return null;
        }
    }

    private void resetActionBar()
    {
        // Makes the options menu be built again; a missing bar turns the call into a no-op.
        if( getActionBar() != null )
        {
            getActionBar().invalidateOptionsMenu();
        }
    }

    /**
     * Set text for headline on ActionBar.
     */
    private void setTitle( @Nullable String title )
    {
        if( getActionBar() != null )
        {
            // Text that ValueChecks.hasText rejects is replaced by an empty string, so a call that
            // reaches here always overwrites the old headline.
            if( ValueChecks.hasText( title ) )
            {
                getActionBar().setTitle( title );
            }
            else
            {
                getActionBar().setTitle( "" );
            }
        }
    }

    private void setTitleRes( int title )
    {
        if( getActionBar() != null )
        {
            // getString is reached only with a bar present, and so with an attached activity; an
            // unknown id throws Resources.NotFoundException.
            if( ValueChecks.hasText( getString( title ) ) )
            {
                getActionBar().setTitle( getString( title ) );
            }
            else
            {
                getActionBar().setTitle( "" );
            }
        }
    }

    /**
     * Set text for subtitle on ActionBar.
     */
    private void setSubtitle( @Nullable String subtitle )
    {
        if( getActionBar() != null )
        {
            // Rejected subtitle text becomes an empty string, clearing whatever subtitle was
            // shown.
            if( ValueChecks.hasText( subtitle ) )
            {
                getActionBar().setSubtitle( subtitle );
            }
            else
            {
                getActionBar().setSubtitle( "" );
            }
        }
    }

    private void setSubtitleRes( int subtitle )
    {
        if( getActionBar() != null )
        {
            // The resolved resource text follows the same hasText rule as setSubtitle.
            if( ValueChecks.hasText( getString( subtitle ) ) )
            {
                getActionBar().setSubtitle( getString( subtitle ) );
            }
            else
            {
                getActionBar().setSubtitle( "" );
            }
        }
    }

    private static boolean isEnabled()
    {
        return true;
    }

    public void onEvent( DummyEvent event )
    {
    }
}
