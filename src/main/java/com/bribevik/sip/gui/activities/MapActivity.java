/*
 * Lets the user pick a location and returns it to the calling activity as a NearbyPlace under
 * "extra_geo_location", or returns RESULT_CANCELED. On create it connects a GoogleApiClient and,
 * when the device reports OpenGL ES 2.0 or newer, adds a map fragment; otherwise it falls back to
 * a static map image. It also prepares a Places client and a list of nearby places, with a header
 * row for the current position and a footer row that fetches again. The location provider, map
 * fragment and geocode tasks are all given the shared MapHandler, and UiEvent messages on it
 * update currentLocation, the map and the lists on the main thread. A known position starts a
 * Places current-place lookup, and search text is debounced into geocoding requests that recentre
 * the map and fetch places again, while the wait overlay blocks list and search actions until a
 * position is known or the lookup fails.
 */
package com.bribevik.sip.gui.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.vtr.softphone.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import androidx.annotation.NonNull;
import com.google.android.gms.location.LocationServices;
import unnamed.CameraUpdateFactory;
import unnamed.MapController;
import unnamed.OnMapReadyCallback;
import androidx.appcompat.app.ActionBar;
import unnamed.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import unnamed.UiEvent;
import unnamed.Page;
import unnamed.RequestCode;
import unnamed.NearbyPlace;
import unnamed.BaseActivity2;
import unnamed.MapFragment2;
import unnamed.LocationAutoCompleteAdapter;
import unnamed.PlacesAdapter;
import unnamed.AppConfig;
import unnamed.GeocodeAddressTask;
import unnamed.ActivityHelper;
import unnamed.MapUtils;
import unnamed.UiUtils;
import unnamed.FileStorage;
import unnamed.IconResources;
import unnamed.ImageLoader;
import unnamed.ValueChecks;
import unnamed.AsyncTaskExecutor;
import unnamed.Logger;
import androidx.fragment.app.FragmentTransaction;

/**
 * The activity implements the client, location, text, click, item and map callbacks itself, so
 * this one instance is registered as the listener everywhere those callbacks are wired.
 */
public class MapActivity extends BaseActivity2 implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, TextWatcher,
        View.OnClickListener, AdapterView.OnItemClickListener, OnMapReadyCallback {

    /**
     * Upper bound for fetchNearbyPlaces: the check uses > and runs before retryCount is
     * incremented, so calls made with retryCount 0 through 8 go ahead, nine lookups in all, and
     * the tenth call returns at once.
     */
    final static private int MAX_PLACE_RETRIES = 8;

    /**
     * Runs on the main thread, where the activity and its field initialiser run. Each message code
     * is a UiEvent ordinal, with any payload in msg.obj.
     */
    static final class MapHandler extends Handler {
        /**
         * Held weakly so pending messages, such as the one-second delayed search, do not keep a
         * finished activity alive. Messages that arrive after it has been collected are dropped by
         * the null check below.
         */
        final WeakReference<MapActivity> activityRef;

        MapHandler(MapActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            MapActivity activity = activityRef.get();
            if ((msg == null) || (activity == null)) {
                return;
            }

            Logger.logVerbose(MapActivity.class, "MESSAGE RECEIVED: %s", UiEvent.fromOrdinal(msg.what));
            switch (UiEvent.fromOrdinal(msg.what)) {
                case GET_PLACES_OK: {
                    // The payload is the list built by onNearbyPlacesFound, and the adapter
                    // receives currentLocation along with it.
                    ArrayList<NearbyPlace> places = (ArrayList<NearbyPlace>) msg.obj;
                    activity.placesAdapter.refreshData(places, activity.currentLocation);
                    activity.placesAdapter.notifyDataSetChanged();
                    activity.placesList.setVisibility(View.VISIBLE);
                    activity.setLoadingVisible(false);
                    // Posted rather than called directly, so the selection reset runs after the
                    // list has handled the data change and become visible.
                    activity.placesList.post(() -> scrollListToTop(activity));
                    break;
                }
                // Sent both when the Places task fails and when a reply holds no usable places.
                // The list keeps its previous contents, and only the spinner is swapped back for
                // the footer text.
                case GET_PLACES_NOK: {
                    Toast.makeText(activity, activity.getText(R.string.location_no_places), Toast.LENGTH_SHORT).show();
                    activity.setLoadingVisible(false);
                    break;
                }
                // setupAddressSearch posts this event with one picked suggestion, and submitted
                // searches hand this handler to GeocodeAddressTask. With a live map every address
                // gets a marker, and only the first one moves the position and the camera.
                case GET_ADDRESS_FROM_LOCATION_NAME_OK: {
                    List<Address> addresses = (List<Address>) msg.obj;
                    // On this branch the list is iterated without a null check, so a sender must
                    // supply a non-null list.
                    if (activity.googleMap != null) {
                        activity.googleMap.clear();
                        for (int i = 0; i < addresses.size(); i++) {
                            final Address address = addresses.get(i);
                            final LatLng markerLocation = new LatLng(address.getLatitude(), address.getLongitude());
                            // If the address has no address line, an empty first part is used,
                            // giving text like ", Country". That is why the fallback title check
                            // below exists.
                            String addressText = String.format("%s, %s",
                                    address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "",
                                    address.getCountryName());
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.setPosition(markerLocation);
                            markerOptions.title = addressText;
                            activity.googleMap.addMarker(markerOptions);
                            if (i == 0) {
                                // currentLocation is updated in place rather than replaced. Before
                                // any position is known, a search therefore moves the map but
                                // neither stores the coordinates nor fetches places.
                                if (activity.currentLocation != null) {
                                    activity.currentLocation.setLatitude(address.getLatitude());
                                    activity.currentLocation.setLongitude(address.getLongitude());
                                    // kick off the population of place data
                                    activity.fetchNearbyPlaces();
                                }
                                if (ValueChecks.hasText(addressText)) {
                                    MarkerOptions titledMarker = new MarkerOptions().setPosition(markerLocation);
                                    titledMarker.title = addressText;
                                    activity.googleMap.addMarker(titledMarker);
                                } else {
                                    MarkerOptions titledMarker = new MarkerOptions().setPosition(markerLocation);
                                    titledMarker.title = activity.getResources().getString(R.string.location_my_position);
                                    activity.googleMap.addMarker(titledMarker);
                                }
                                activity.googleMap.snapCamera(CameraUpdateFactory.newLatLng(markerLocation));
                            }
                        }
                    } else {
                        // In the static-map fallback only the first address is used, and only when
                        // showStaticMap has run and the list is non-empty.
                        if (activity.staticMapView != null && activity.mapImageLoader != null
                                && addresses != null && addresses.size() > 0) {
                            String fileName = FileStorage.getInstance().getInternalImagePath("jpg");
                            // mapType stays null until updateMapType first runs from onResume or
                            // onMapReady; in that case the URL is built without a type.
                            if (activity.mapType == null) {
                                activity.mapImageLoader.displayUrl(fileName,
                                        MapUtils.staticMapUrl(addresses.get(0).getLatitude(), addresses.get(0).getLongitude()), activity.staticMapView);
                            } else {
                                activity.mapImageLoader.displayUrl(fileName,
                                        MapUtils.staticMapUrl(addresses.get(0).getLatitude(), addresses.get(0).getLongitude(), activity.mapType), activity.staticMapView);
                            }
                            // set the current location (may be null)
                            if (activity.currentLocation != null) {
                                activity.currentLocation.setLatitude(addresses.get(0).getLatitude());
                                activity.currentLocation.setLongitude(addresses.get(0).getLongitude());
                                // kick off the population of place data
                                activity.fetchNearbyPlaces();
                            }
                        }
                    }
                    break;
                }
                case GET_ADDRESS_FROM_LOCATION_NAME_NOK: {
                    Toast.makeText(activity, activity.getText(R.string.location_no_address), Toast.LENGTH_SHORT).show();
                    break;
                }
                // Stores the reported fix, then starts the places lookup, marks the fix on the
                // map, enables header and footer taps and removes the wait overlay. onConnected
                // follows nearly the same steps when a last-known location exists.
                case GET_GEO_LOCATION_OK: {
                    activity.currentLocation = (Location) msg.obj;
                    activity.fetchNearbyPlaces();
                    activity.showPosition(activity.currentLocation);
                    // Header and footer listeners are attached only here and in onConnected, so
                    // tapping them before a position exists does nothing.
                    activity.footerView.setOnClickListener(activity);
                    activity.headerView.setOnClickListener(activity);
                    activity.waitLayout.setVisibility(View.GONE);
                    break;
                }
                // The overlay is removed even without a position, so searching and the list become
                // usable.
                case GET_GEO_LOCATION_NOK: {
                    Toast.makeText(activity, activity.getText(R.string.messages_geo_no_position), Toast.LENGTH_SHORT).show();
                    activity.waitLayout.setVisibility(View.GONE);
                    break;
                }
                // The map fragment receives this handler when it is created. On this event the
                // activity asks the fragment for its map, which arrives in onMapReady.
                case MAP_READY: {
                    activity.mapFragment.getMapAsync(activity);
                    break;
                }
                // Fires one second after the last edit, as scheduled by afterTextChanged. This
                // task gets this handler and true, while submitted searches pass false, and the
                // lookup runs on the thread pool, not on this thread.
                case GET_ADDRESS_FROM_LOCATION_DELAYED: {
                    String addressPart = (String) msg.obj;
                    AsyncTaskExecutor.executeOnThreadPool(
                            new GeocodeAddressTask(this, addressPart, true),
                            new Void[0]);
                    break;
                }
                // A null payload clears the suggestions; otherwise the adapter contents are
                // replaced with the new addresses.
                case GET_ADDRESS_FROM_LOCATION_ADAPTER_RESULT: {
                    if (msg.obj != null) {
                        List<Address> addresses = (List<Address>) msg.obj;
                        activity.addressAdapter.replaceAll(addresses);
                    } else {
                        activity.addressAdapter.clear();
                    }
                    break;
                }
            }
        }

        /**
         * Row 0 is the header, so selecting it brings the list back to the current-position entry.
         */
        private static void scrollListToTop(MapActivity activity) {
            activity.placesList.setSelection(0);
            activity.placesList.clearFocus();
        }
    }

    /**
     * Stays null until onMapReady delivers a controller, and stays null on devices without the
     * fragment. Every display path checks it to choose between the live map and the static image.
     */
    private MapController googleMap = null;
    private MapFragment2 mapFragment;
    /**
     * Set only by showStaticMap; while it is null, no static image is drawn.
     */
    private ImageView staticMapView;
    /**
     * Shared position: it is set from the fused last location or a GET_GEO_LOCATION_OK message, or
     * moved in place by search results. The header tap returns its coordinates.
     */
    private Location currentLocation;
    private GoogleApiClient apiClient;
    private RelativeLayout waitLayout;
    private LinearLayout headerView;
    private LinearLayout footerView;
    private ListView placesList;
    private ProgressBar waitProgress;
    private TextView footerText;
    private ImageLoader mapImageLoader;
    private MapUtils.MapType mapType;
    private PlacesAdapter placesAdapter;
    private AutoCompleteTextView searchText;
    private LocationAutoCompleteAdapter addressAdapter;

    /**
     * Created in the field initialiser, so it already exists when onCreate hands it to MapUtils
     * and MapFragment2.
     */
    private final Handler handler = new MapHandler(this);

    /**
     * Handles GPS checks and location updates. It is started when no last location is known, and
     * stopped once one is found and again in onDestroy.
     */
    private MapUtils locationProvider = null;
    /**
     * True until the first onPause. While it is true, each connect rereads the last known location
     * and starts a places lookup. Nothing in this class sets it back to true.
     */
    private boolean refreshLocation = true;

    private PlacesClient placesClient;
    /**
     * Counts every lookup attempt, whether it succeeds or not, including footer taps; see
     * MAX_PLACE_RETRIES.
     */
    private int retryCount = 0;

    /**
     * Called after MAP_READY triggers getMapAsync. It applies the map type, falls back to the
     * static image when no controller is delivered, and draws any position already known, so a fix
     * that arrived before the map is still shown.
     */
    @Override
    public final void onMapReady(final MapController map) {
        googleMap = map;
        updateMapType();
        if (googleMap == null) {
            showStaticMap();
        }
        showPosition(currentLocation);
    }

    /**
     * Marks the position on the map, or shows it as the static map image when there is no map.
     * Nothing happens for a null location.
     */
    private void showPosition(Location location) {
        final LatLng myPosition = toLatLng(location);
        if (myPosition != null) {
            if (googleMap != null) {
                MarkerOptions markerOptions = new MarkerOptions().setPosition(myPosition);
                markerOptions.title = getResources().getString(R.string.location_my_position);
                googleMap.addMarker(markerOptions);
                googleMap.snapCamera(CameraUpdateFactory.newLatLng(myPosition));
            } else if (staticMapView != null && mapImageLoader != null) {
                String fileName = FileStorage.getInstance().getInternalImagePath("jpg");
                if (mapType == null) {
                    mapImageLoader.displayUrl(fileName,
                            MapUtils.staticMapUrl((location.getLatitude()),
                                    (location.getLongitude())), staticMapView);
                } else {
                    mapImageLoader.displayUrl(fileName,
                            MapUtils.staticMapUrl((location.getLatitude()),
                                    (location.getLongitude()), mapType), staticMapView);
                }
            }
        }
    }

    /**
     * Puts a search action view in the action bar. The field gets this activity as its text
     * watcher for debounced suggestions, gets the suggestion adapter, and gets a keyboard search
     * handler; the search button shares the same submit flow through onClick.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LayoutInflater vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = vi.inflate(R.layout.action_bar_search_location, null);
        menu.add(Menu.NONE,
                Page.LOCATION_SEARCH_ADDRESS.ordinal(),
                Menu.NONE, "")
                .setActionView(view)
                .setIcon(IconResources.getActionBarIcon("ab_search"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchText = view.findViewById(R.id.acSearch);
        view.findViewById(R.id.ibSearch).setOnClickListener(this);
        searchText.addTextChangedListener(this);
        this.setupAddressSearch(searchText);
        searchText.setOnEditorActionListener((textView,  actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Submits only once the wait overlay is gone. While the overlay shows, false is
                // returned so the keyboard's default handling goes ahead.
                if (waitLayout.getVisibility() == View.GONE) {
                    Editable editable = searchText.getText();
                    // Clearing the field fires afterTextChanged, which removes any pending delayed
                    // suggestion lookup before the full search starts.
                    searchText.setText("");
                    if (ValueChecks.hasText(editable)) {
                        UiUtils.hideKeyboardFromView(MapActivity.this.getApplicationContext(), searchText);
                        // The submitted text is geocoded on the thread pool with this handler and
                        // false, so its results can only reach the screen as handler messages.
                        AsyncTaskExecutor.executeOnThreadPool(
                                new GeocodeAddressTask(handler, editable.toString(), false),
                                new Void[0]);
                    }
                    return true;
                }
            }
            return false;
        });
        return true;
    }

    /**
     * Always reports the item as handled, and ActivityHelper decides what each item does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActivityHelper.handleOptionsItem(item, this);
        return true;
    }

    /**
     * Order of setup: helpers that need the handler come first, then the map or static image, then
     * the API client. connect() returns at once and onConnected runs later on the main thread, by
     * which time the list, header, footer and overlay views set up below exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            ActivityHelper.setupActionBarBack(this);
        }

        // Google location services & map
        locationProvider = new MapUtils(getApplicationContext(), handler);
        mapImageLoader = ImageLoader.getInstance();

        // Without OpenGL ES 2.0 no fragment is added, so googleMap stays null and every display
        // path takes the static-image branch.
        if(supportsMapFragment()) {
            mapFragment = MapFragment2.newInstance(handler);
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.add(R.id.rlMap, mapFragment);
            tx.commit();
        } else {
            showStaticMap();
        }

        /* Create an API client for location management */
        apiClient = new GoogleApiClient.Builder(MapActivity.this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this).build();
        apiClient.connect();


        // Places is initialised once per process; later activity instances reuse it and only
        // create a new client.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), AppConfig.getInstance().getStringById(R.string.google_static_maps_key));
        }
        placesClient = Places.createClient(this);

        // places list & containers
        placesList = findViewById(android.R.id.list);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = (LinearLayout) inflater.inflate(R.layout.adapter_places_header, null);
        footerView = (LinearLayout) inflater.inflate(R.layout.adapter_places_footer, null);
        waitProgress = (ProgressBar) footerView.findViewById(R.id.pbWait);
        footerText = (TextView) footerView.findViewById(R.id.tvFooterText);
        // Header and footer are list rows too, which is why onItemClick shifts positions by one
        // for the header.
        placesList.addFooterView(footerView);
        placesList.addHeaderView(headerView);
        placesAdapter = new PlacesAdapter(this);
        placesList.setAdapter(placesAdapter);
        placesList.setOnItemClickListener(this);

        // wait screen container
        waitLayout = (RelativeLayout) findViewById(R.id.rlWaitTop);

        // Keeps the keyboard hidden when the screen opens, so the search field does not take input
        // at start.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateMapType();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops later reconnects from rereading the last location and fetching places again, so
        // the list from the first visit is kept.
        refreshLocation = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops location updates that requestLocationSettings or onActivityResult may have
        // started.
        if (locationProvider != null) {
            locationProvider.stop();
        }
    }

    /**
     * A picked suggestion is wrapped in a one-element list and posted as
     * GET_ADDRESS_FROM_LOCATION_NAME_OK. It therefore goes through the same map, position and
     * places update as a geocoded search.
     */
    private void setupAddressSearch(AutoCompleteTextView searchText) {
        addressAdapter = new LocationAutoCompleteAdapter(this);
        searchText.setAdapter(addressAdapter);
        searchText.setOnItemClickListener((parent, view, position, id) -> {
            final Address address = addressAdapter.getAddress(position);
            List<Address> addresses = new ArrayList<>();
            addresses.add(address);
            searchText.setText("");
            UiUtils.hideKeyboardFromView(MapActivity.this.getApplicationContext(), searchText);
            handler.sendMessage(handler.obtainMessage(
                    UiEvent.GET_ADDRESS_FROM_LOCATION_NAME_OK.ordinal(),
                    addresses));
        });
    }

    private void updateMapType() {
        // The map type is always roadmap, so the switch below always sets the normal map. The mapType
        // field is non-null after the first call.
        mapType = MapUtils.MapType.fromIndex(MapUtils.MapType.roadmap.ordinal());
        // mapType is assigned before this check, so the static-map path, which has no controller,
        // still gets a type for its URLs.
        if (googleMap == null) {
            return;
        }
        switch (mapType) {
            case hybrid:
                googleMap.setMapType(MapController.MAP_TYPE_HYBRID);
                break;
            case roadmap:
                googleMap.setMapType(MapController.MAP_TYPE_NORMAL);
                break;
            case satellite:
                googleMap.setMapType(MapController.MAP_TYPE_SATELLITE);
                break;
            case terrain:
                googleMap.setMapType(MapController.MAP_TYPE_TERRAIN);
                break;
            default:
                googleMap.setMapType(MapController.MAP_TYPE_NORMAL);
        }
    }

    private boolean supportsMapFragment() {
        // The Google map component only works on certain devices which support OpenGLES V2.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 is version
            // 2.0 and any later version compares greater.
            return activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
        }
        // Without an ActivityManager the static map is used.
        return false;
    }

    /**
     * Sets up the places list, header, footer, adapter, item listener and overlay reference the
     * same way onCreate does.
     */
    private void initPlacesList() {
        placesList = findViewById(android.R.id.list);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = (LinearLayout) inflater.inflate(R.layout.adapter_places_header, null);
        footerView = (LinearLayout) inflater.inflate(R.layout.adapter_places_footer, null);
        waitProgress = (ProgressBar) footerView.findViewById(R.id.pbWait);
        footerText = (TextView) footerView.findViewById(R.id.tvFooterText);
        placesList.addFooterView(footerView);
        placesList.addHeaderView(headerView);
        placesAdapter = new PlacesAdapter(this);
        placesList.setAdapter(placesAdapter);
        placesList.setOnItemClickListener(this);
        waitLayout = (RelativeLayout) findViewById(R.id.rlWaitTop);
    }

    /**
     * Makes the image fallback visible and sets staticMapView, which the display paths check
     * before drawing a static map.
     */
    private void showStaticMap() {
        staticMapView = findViewById(R.id.ivStaticMap);
        staticMapView.setVisibility(View.VISIBLE);
    }


    /**
     * Swaps the footer between spinner and text. The views come from the footer inflated in
     * onCreate, so this must not run before that.
     */
    private void setLoadingVisible(boolean visible) {
        if (visible) {
            waitProgress.setVisibility(View.VISIBLE);
            footerText.setVisibility(View.GONE);
        } else {
            waitProgress.setVisibility(View.GONE);
            footerText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the Places API for likely places around the device. The request carries no coordinates;
     * currentLocation only gates the call and goes to the adapter with the results. Success goes
     * to onNearbyPlacesFound, failure posts GET_PLACES_NOK, and the task listeners run on the main
     * thread.
     */
    @SuppressWarnings("MissingPermission")
    private void fetchNearbyPlaces() {
        // get the nearby places
        if (currentLocation == null || retryCount > MAX_PLACE_RETRIES) {
            return;
        }

        // Counted before the request, so failures, empty replies and footer retries all use up the
        // limit.
        retryCount++;
        setLoadingVisible(true);

        if (placesClient != null) {
            Logger.logDebug(this, "Getting nearby places...");

            // Use fields to define the data types to return.
            List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

            // Use the builder to create a FindCurrentPlaceRequest.
            FindCurrentPlaceRequest request = FindCurrentPlaceRequest.builder(placeFields).build();

            // The requested fields ID, NAME, ADDRESS and LAT_LNG are the ones read back in
            // onNearbyPlacesFound; a field left out here would come back null there.
            placesClient.findCurrentPlace(request)
                    .addOnSuccessListener(response -> onNearbyPlacesFound(response))
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public final void onFailure(@NonNull Exception e) {
                            Logger.logError(this, "No places found");
                            handler.sendMessage(handler.obtainMessage(UiEvent.GET_PLACES_NOK.ordinal()));
                        }
                    });
        }
    }

    /**
     * Converts each likelihood into a NearbyPlace, then posts GET_PLACES_OK with the list, or
     * GET_PLACES_NOK when nothing could be converted. Example: three likelihoods where one has no
     * LatLng give a list of two, because reading latitude from the missing LatLng throws and that
     * entry is skipped.
     */
    private void onNearbyPlacesFound(FindCurrentPlaceResponse places) {
        // result details
        ArrayList<NearbyPlace> nearbyPlaces = new ArrayList<>();
        List<PlaceLikelihood> resultNodes = places.getPlaceLikelihoods();

        Logger.logDebug(this, "Got results: %d places found", resultNodes.size());

        // Loop through entry nodes in result (Place objects)
        if (ValueChecks.hasListItems(resultNodes)) {
            for (PlaceLikelihood likelihood: resultNodes) {
                // The try covers one entry at a time, so a single bad place does not discard the
                // others.
                try {
                    NearbyPlace place = new NearbyPlace();
                    place.latitude = likelihood.getPlace().getLatLng().latitude;
                    place.longitude = likelihood.getPlace().getLatLng().longitude;
                    place.placeName = likelihood.getPlace().getName();
                    place.placeAddress = likelihood.getPlace().getAddress();
                    place.placeId = likelihood.getPlace().getId();

                    // add to results
                    nearbyPlaces.add(place);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // send the results formed
        if (ValueChecks.hasListItems(nearbyPlaces)) {
            handler.sendMessage(handler.obtainMessage(
                    UiEvent.GET_PLACES_OK.ordinal(),
                    nearbyPlaces));
        } else {
            Logger.logError(this, "No places found");
            handler.sendMessage(handler.obtainMessage(UiEvent.GET_PLACES_NOK.ordinal()));
        }
    }

    /**
     * Returns null for a null location, and callers treat that null as nothing to show.
     */
    public static LatLng toLatLng(Location location) {
        if (location != null) {
            return new LatLng(location.getLatitude(), location.getLongitude());
        } else {
            return null;
        }
    }

    /**
     * True only for ConnectionResult.SUCCESS. Any other status, including ones the user could
     * resolve, counts as unavailable.
     */
    private boolean isGoogleServicesAvailable() {
        final int connectionResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        Logger.logVerbose(this, "Google Services connectionResult: %s", connectionResult == ConnectionResult.SUCCESS ? "SUCCESS" : "FAILURE");
        return connectionResult == ConnectionResult.SUCCESS;
    }

    /**
     * Makes the same decision as the first half of onConnected but returns the position instead of
     * drawing it. When Play Services is unavailable or there is no last location, it hands over to
     * the provider or settings and returns null.
     */
    private Location getCurrentLocation() {
        final int connectionResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        final boolean error = (connectionResult != ConnectionResult.SUCCESS);
        Logger.logVerbose(this, "Google Services connectionResult: %s", error ? "FAILURE" : "SUCCESS");
        if (error) {
            setLocationEnabled(true);
        } else {
            // Reads the fused last location through apiClient, which must be connected for this
            // call.
            if (currentLocation == null || refreshLocation) {
                currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }
            if (currentLocation != null) {
                if (refreshLocation) {
                    // kick off the population of place data
                    fetchNearbyPlaces();
                }
                setLocationEnabled(false);
                return currentLocation;
            } else {
                setLocationEnabled(true);
            }
        }
        return null;
    }

    /**
     * true means a position is still needed, so updates are started or the settings screen opens.
     * false means one is known, so updates stop.
     */
    private void setLocationEnabled(boolean enabled) {
        if (enabled) {
            requestLocationSettings();
        } else {
            // stop location updates
            stopLocationUpdates();
        }
    }

    private void stopLocationUpdates() {
        if (locationProvider != null) {
            locationProvider.stop();
        }
    }

    /**
     * With GPS on, the provider is started. Otherwise the system location settings open, and
     * onActivityResult checks again on return.
     */
    private void requestLocationSettings() {
        if (locationProvider != null && locationProvider.isGpsEnabled()) {
            locationProvider.start();
        } else {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, RequestCode.FROM_GEO_SETTINGS.ordinal());
        }
    }

    @Override
    public final void onConnectionSuspended(int i) {

    }

    public final void onStateChanged(boolean enabled) {

    }

    /**
     * Runs once the API client connects. Play Services problems or a missing last location hand
     * over to the provider or settings and keep the overlay up. A known location is drawn, header
     * and footer taps are enabled and the overlay is removed.
     */
    @Override
    public final void onConnected(Bundle bundle) {
        // A local variable that shadows the field. It is null unless a usable location was found,
        // and it decides whether the view updates at the end run.
        Location currentLocation;
        final int connectionResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        final boolean error = (connectionResult != ConnectionResult.SUCCESS);
        Logger.logVerbose(this, "Google Services connectionResult: %s", error ? "FAILURE" : "SUCCESS");
        if (error) {
            currentLocation = null;
            setLocationEnabled(true);
        } else {
            // On the first connect refreshLocation is true, so the fused last location replaces
            // any stored position.
            if (this.currentLocation == null || refreshLocation) {
                this.currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }
            if (this.currentLocation != null) {
                if (refreshLocation) {
                    // kick off the population of place data
                    fetchNearbyPlaces();
                }
                setLocationEnabled(false);
                currentLocation = this.currentLocation;
            } else {
                currentLocation = null;
                setLocationEnabled(true);
            }
        }

        if (currentLocation != null) {
            showPosition(currentLocation);
            footerView.setOnClickListener(this);
            headerView.setOnClickListener(this);
            waitLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Without a connected client the fused last location cannot be read, so the position must come
     * from the provider or the settings screen.
     */
    @Override
    public final void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        setLocationEnabled(true);
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The header row returns the current position as a NearbyPlace with only latitude and
            // longitude set. Without a position the screen still closes, as cancelled, with an
            // error toast.
            case R.id.llHeaderTop:
                if(currentLocation != null) {
                    Intent intent = new Intent();
                    NearbyPlace place = new NearbyPlace();
                    place.latitude = currentLocation.getLatitude();
                    place.longitude = currentLocation.getLongitude();
                    intent.putExtra("extra_geo_location", place);
                    this.setResult(Activity.RESULT_OK, intent);
                } else {
                    Toast.makeText(this, this.getText(R.string.location_error), Toast.LENGTH_SHORT).show();
                    this.setResult(Activity.RESULT_CANCELED);
                }
                this.finish();
                break;
            // The footer row starts another places lookup, subject to MAX_PLACE_RETRIES.
            case R.id.llFooterTop:
                fetchNearbyPlaces();
                break;
            case R.id.ibSearch:
                // Uses the same submit flow as the keyboard search action and is ignored while the
                // wait overlay shows.
                if (waitLayout.getVisibility() == View.GONE) {
                    Editable editable = searchText.getText();
                    searchText.setText("");
                    if (ValueChecks.hasText(editable)) {
                        UiUtils.hideKeyboardFromView(MapActivity.this.getApplicationContext(), searchText);
                        AsyncTaskExecutor.executeOnThreadPool(
                                new GeocodeAddressTask(handler, editable.toString(), false),
                                new Void[0]);
                    }
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while the overlay shows. Any tap that gets through closes the screen:
        // with the place and RESULT_OK, or cancelled with an error toast when no place is found.
        if (waitLayout.getVisibility() == View.GONE) {
            // Example: the first place sits at list row 1 because row 0 is the header, so it is
            // read as place 0.
            if (placesAdapter != null) {
                NearbyPlace place = placesAdapter.getPlace(position - 1); // minus the header view
                if (place != null) {
                    Intent intent = new Intent();
                    intent.putExtra("extra_geo_location", place);
                    this.setResult(Activity.RESULT_OK, intent);
                    this.finish();
                    return;
                }
            }
            Toast.makeText(this, this.getText(R.string.location_error), Toast.LENGTH_SHORT).show();
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super so the caller sees a cancel even though no result intent is sent.
        this.setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the return from the location settings screen is handled. If GPS is now on, the
        // provider starts; otherwise the screen closes with a toast, since no position can be
        // obtained.
        switch (RequestCode.fromOrdinal(requestCode)) {
            case FROM_GEO_SETTINGS: {
                if (locationProvider != null && locationProvider.isGpsEnabled()) {
                    locationProvider.start();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.location_wrong_settings, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Debounces typing: each change removes the pending lookup and queues a new one a second
     * later, so only text left unchanged for 1000 ms is geocoded. Example: typing five letters
     * within one second yields a single delayed message with all five letters, and clearing the
     * field drops pending work and empties the suggestions.
     */
    @Override
    public void afterTextChanged(Editable s) {
        handler.removeMessages(UiEvent.GET_ADDRESS_FROM_LOCATION_DELAYED.ordinal());
        if (ValueChecks.hasText(s)) {
            Message message = handler.obtainMessage(
                    UiEvent.GET_ADDRESS_FROM_LOCATION_DELAYED.ordinal(),
                    s.toString());
            handler.sendMessageDelayed(message, 1000L);
        } else {
            addressAdapter.clear();
        }
    }
}
