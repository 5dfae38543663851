/*
 * Hosts a map inside a platform Fragment by passing its lifecycle callbacks to a
 * MapFragmentInitializer. The initializer creates a MapFragmentDelegate lazily, once both an
 * Activity and a delegate-created listener are present. The resulting DelegateCallbacks forwards
 * each lifecycle step to that delegate, rethrowing RemoteException as RuntimeRemoteException. For
 * calls that take a Bundle, it hands a new Bundle across, moving entries in and out with
 * BundleHelper.copyInto. Map options travel under the "MapOptions" key, either from fragment
 * arguments or from XML attributes. getMapAsync requests made before the delegate exists are
 * queued and flushed when it is created, while ambient calls in that window are simply ignored.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMapOptions;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MapFragment extends Fragment {
    /**
     * Built with the fragment itself, so every forwarded lifecycle call for this fragment goes
     * through this one holder.
     */
    private final MapFragment.MapFragmentInitializer initializer = new MapFragment.MapFragmentInitializer(this);

    private static MapFragment newInstance() {
        return new MapFragment();
    }

    private static MapFragment newInstanceWithOptions(GoogleMapOptions options) {
        // Stores the options under "MapOptions" in the arguments; DelegateCallbacks.onCreate later
        // copies that entry into the Bundle it sends to the delegate. newInstance leaves the
        // arguments unset, so no options are sent.
        MapFragment mapFragment = new MapFragment();
        Bundle args = new Bundle();
        args.putParcelable("MapOptions", options);
        mapFragment.setArguments(args);
        return mapFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Giving the initializer the Activity triggers tryCreateMap, which builds the delegate
        // right away if the listener is already registered.
        this.initializer.setActivity(activity);
    }

    @Override
    @SuppressLint({"NewApi"})
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        // The thread policy is relaxed to permitAll for the parent inflate and attribute parsing.
        // The finally block restores the saved policy even if either step throws, so the
        // relaxation never outlives this call.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy((new StrictMode.ThreadPolicy.Builder(oldPolicy)).permitAll().build());

        try {
            super.onInflate(activity, attrs, savedInstanceState);
            this.initializer.setActivity(activity);
            // Options parsed from the XML attributes go under the same "MapOptions" key that
            // DelegateCallbacks.onInflate reads back.
            GoogleMapOptions options = GoogleMapOptions.createFromAttributes(activity, attrs);
            Bundle bundle = new Bundle();
            bundle.putParcelable("MapOptions", options);
            this.initializer.onInflate(activity, bundle, savedInstanceState);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initializer.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = this.initializer.onCreateView(inflater, container, savedInstanceState);
        // Marking the view clickable makes it consume touch events rather than letting them fall
        // through to views behind the map.
        view.setClickable(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.initializer.onResume();
    }

    @Override
    public void onPause() {
        // Teardown calls reach the initializer before super, the mirror of onStart and onResume,
        // which call super first.
        this.initializer.onPause();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.initializer.onStart();
    }

    @Override
    public void onStop() {
        this.initializer.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        this.initializer.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        this.initializer.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        this.initializer.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Setting this class's loader lets the restored Bundle unmarshal parcelables such as
            // GoogleMapOptions during super's restore.
            savedInstanceState.setClassLoader(MapFragment.class.getClassLoader());
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // Set before super saves and before the initializer writes the delegate's state into
            // the same Bundle.
            outState.setClassLoader(MapFragment.class.getClassLoader());
        }

        super.onSaveInstanceState(outState);
        this.initializer.onSaveInstanceState(outState);
    }

    private void enterAmbient(Bundle ambientDetails) {
        // Does nothing if no delegate exists yet; unlike getMapAsync, the request is not queued.
        // Entries go into a new Bundle for the delegate and are copied back into ambientDetails
        // after the call.
        Preconditions.checkMainThread("onEnterAmbient must be called on the main thread.");
        MapFragment.DelegateCallbacks delegate = this.initializer.delegate;
        if (delegate != null) {
            DelegateCallbacks delegateCallbacks = (DelegateCallbacks) delegate;

            try {
                Bundle remoteDetails = new Bundle();
                BundleHelper.copyInto(ambientDetails, remoteDetails);
                delegateCallbacks.delegate.onEnterAmbient(remoteDetails);
                BundleHelper.copyInto(remoteDetails, ambientDetails);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }

        }
    }

    private void exitAmbient() {
        Preconditions.checkMainThread("onExitAmbient must be called on the main thread.");
        MapFragment.DelegateCallbacks delegate = this.initializer.delegate;
        if (delegate != null) {
            DelegateCallbacks delegateCallbacks = (DelegateCallbacks) delegate;

            try {
                delegateCallbacks.delegate.onExitAmbient();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }

        }
    }


    private void getMapAsync(OnMapReadyCallback callback) {
        // With a delegate present, the callback is forwarded at once. Otherwise it waits in
        // pendingCallbacks until tryCreateMap flushes it.
        Preconditions.checkMainThread("getMapAsync must be called on the main thread.");
        MapFragment.MapFragmentInitializer mapInitializer = this.initializer;
        if (mapInitializer.delegate != null) {
            mapInitializer.delegate.getMapAsync(callback);
        } else {
            mapInitializer.pendingCallbacks.add(callback);
        }

    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Keep
    static final class MapFragmentInitializer extends DelegateHolder<DelegateCallbacks> {
        private final Fragment fragment;
        /**
         * Holds callbacks requested before a delegate exists, in arrival order; tryCreateMap
         * forwards them and then empties the list.
         */
        final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
        private OnDelegateCreatedListener<DelegateCallbacks> mapCallback;
        private Activity activity;

        @Keep
        MapFragmentInitializer(Fragment fragment) {
            this.fragment = fragment;
        }


        /**
         * Registering the listener retries creation, so the order in which the Activity and the
         * listener arrive does not matter.
         */
        @Override
        public final void setOnDelegateCreatedListener(OnDelegateCreatedListener<DelegateCallbacks> listener) {
            this.mapCallback = listener;
            this.tryCreateMap();
        }

        private final void tryCreateMap() {
            // Creation needs all three conditions at once. For example, onAttach calls setActivity
            // while mapCallback is still null, so nothing happens. When
            // setOnDelegateCreatedListener runs later, activity and listener are both set and
            // delegate is null, so the delegate is built. Once delegate is non-null, further calls
            // do nothing.
            if (this.activity != null && this.mapCallback != null && this.delegate == null) {
                try {
                    // The maps library is initialized first; only then is the creator loaded and
                    // asked for a delegate built around the wrapped Activity.
                    MapsInitializer.initialize(this.activity);
                    MapFragmentDelegate mapDelegate = CreatorLoader.load(this.activity).newMapFragmentDelegate(ObjectWrapperUtil.wrap(this.activity));
                    // If the creator yields no delegate, the call ends quietly. Queued callbacks
                    // stay queued, and a later setActivity or setOnDelegateCreatedListener call
                    // tries again.
                    if (mapDelegate == null) {
                        return;
                    }

                    OnDelegateCreatedListener<DelegateCallbacks> listener = this.mapCallback;
                    DelegateCallbacks callbacks = new DelegateCallbacks(this.fragment, mapDelegate);
                    listener.onDelegateCreated(callbacks);

                    // The listener is notified first, and only then are the queued callbacks sent
                    // through this.delegate; the list is cleared once all have been forwarded.
                    for (OnMapReadyCallback callback : this.pendingCallbacks) {
                        this.delegate.getMapAsync(callback);
                    }
                    this.pendingCallbacks.clear();
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                } catch (ServiceNotAvailableException e) {
                    // Map service unavailable: the delegate stays unset.
                }

            }
        }

        final void setActivity(Activity activity) {
            this.activity = activity;
            this.tryCreateMap();
        }

        /**
         * Applies the same forward-or-queue rule as MapFragment.getMapAsync, without the
         * main-thread check.
         */
        private void addMapCallback(OnMapReadyCallback callback) {
            if (this.delegate != null) {
                this.delegate.getMapAsync(callback);
            } else {
                this.pendingCallbacks.add(callback);
            }

        }

        private static void bindActivity(MapFragment.MapFragmentInitializer initializer, Activity activity) {
            initializer.setActivity(activity);
        }
    }

    @Keep
    static final class DelegateCallbacks implements LifecycleDelegate {
        final MapFragmentDelegate delegate;
        private final Fragment fragment;

        public DelegateCallbacks(Fragment fragment, MapFragmentDelegate delegate) {
            this.delegate = Preconditions.checkNotNull(delegate);
            this.fragment = Preconditions.checkNotNull(fragment);
        }

        @Override
        public final void onInflate(Activity activity, Bundle attrs, Bundle savedInstanceState) {
            // Reads the options that MapFragment.onInflate stored under "MapOptions"; if the key
            // is missing, getParcelable returns null and null options are sent.
            GoogleMapOptions options = (GoogleMapOptions) attrs.getParcelable("MapOptions");

            try {
                Bundle remoteState = new Bundle();
                BundleHelper.copyInto(savedInstanceState, remoteState);
                this.delegate.onInflate(ObjectWrapperUtil.wrap(activity), options, remoteState);
                BundleHelper.copyInto(remoteState, savedInstanceState);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            try {
                Bundle args = new Bundle();
                BundleHelper.copyInto(savedInstanceState, args);
                // Copying "MapOptions" from the fragment arguments lets options from
                // newInstanceWithOptions reach the delegate. With no arguments or no such key,
                // only the saved state is sent.
                Bundle arguments = this.fragment.getArguments();
                if (arguments != null && arguments.containsKey("MapOptions")) {
                    BundleHelper.putParcelable(args, "MapOptions", arguments.getParcelable("MapOptions"));
                }

                this.delegate.onCreate(args);
                BundleHelper.copyInto(args, savedInstanceState);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            try {
                Bundle data = new Bundle();
                BundleHelper.copyInto(bundle, data);
                // The inflater and parent are wrapped before crossing to the delegate. The
                // returned wrapper is unwrapped and cast to View, which MapFragment then makes
                // clickable.
                ObjectWrapper wrappedView = this.delegate.onCreateView(ObjectWrapperUtil.wrap(layoutInflater), ObjectWrapperUtil.wrap(viewGroup), data);
                BundleHelper.copyInto(data, bundle);
                return (View) ObjectWrapperUtil.unwrap(wrappedView);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onStart() {
            try {
                this.delegate.onStart();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onResume() {
            try {
                this.delegate.onResume();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onPause() {
            try {
                this.delegate.onPause();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onStop() {
            try {
                this.delegate.onStop();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onDestroyView() {
            try {
                this.delegate.onDestroyView();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onDestroy() {
            try {
                this.delegate.onDestroy();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onLowMemory() {
            try {
                this.delegate.onLowMemory();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onSaveInstanceState(Bundle bundle) {
            try {
                Bundle data = new Bundle();
                BundleHelper.copyInto(bundle, data);
                // Whatever the delegate writes into the new Bundle is copied back into the
                // fragment's outState after the call.
                this.delegate.onSaveInstanceState(data);
                BundleHelper.copyInto(data, bundle);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void getMapAsync(OnMapReadyCallback callback) {
            try {
                // Each request gets a new OnMapReadyCallbackStub, so registering the same callback
                // twice sends two stubs.
                this.delegate.getMapAsync(new OnMapReadyCallbackStub(callback));
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        /**
         * Performs the same Bundle round trip as MapFragment.enterAmbient, but directly on this
         * delegate with no main-thread check.
         */
        private void enterAmbient(Bundle ambientDetails) {
            try {
                Bundle remoteDetails = new Bundle();
                BundleHelper.copyInto(ambientDetails, remoteDetails);
                this.delegate.onEnterAmbient(remoteDetails);
                BundleHelper.copyInto(remoteDetails, ambientDetails);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        private void exitAmbient() {
            try {
                this.delegate.onExitAmbient();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }
    }
}
