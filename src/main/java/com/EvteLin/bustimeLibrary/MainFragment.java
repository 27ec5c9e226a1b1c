/*
 * Hosts the map screen. It draws nearby stops, the buses arriving at a stop, route lines and a
 * tracked bus, and it swaps stop or bus detail panels into the fragment container. Every network
 * request runs through a download task tied to asyncHandler: odd message codes hand the downloaded
 * text to a parser, and the cases for codes 2, 4, 8, 10, 12 and 14 pass parsed results to the
 * methods that draw them. The selected stop, bus and bus code live in fields here and are copied
 * into the host activity through the interfaces bound in onAttach. Bus, tracker and refresh
 * markers, the tracking flag and the notification manager are static so the static cancelTracking
 * can clear them. The camera position is kept in preferences between runs, and markers and route
 * lines survive re-creation through the saved-instance bundle.
 */
package com.EvteLin.bustimeLibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fragment registers itself as the map's marker and info-window listener, as the click
 * listener for both floating buttons, and as the back stack listener.
 */
public class MainFragment extends Fragment implements
		GoogleMap.OnMyLocationButtonClickListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		GoogleMap.OnMarkerClickListener, LocationListener,
		GoogleMap.OnInfoWindowClickListener, BusFragment.OnTrackSelectedListener,
		BusFragment.OnRefreshListener, View.OnClickListener, BusFragment.DataPullingInterface,
		StopFragment.StopFragmentInterface, TextToSpeech.OnInitListener,
		FragmentManager.OnBackStackChangedListener {

	/**
	 * Implemented by the host activity and holds the selected bus there. passDataForBus writes
	 * four values through it, and case 5 reads getBus back when it asks for the bus's stops.
	 */
	public interface BusInterface {
		public String getBus();

		public String getBusArrivalTime();

		public void busName(String busName);

		public void bus(String vehicleRefFull);

		public void busArrival(String arrivalPresentable);

		public void busCode(String vehicleRef);
	}

	BusInterface busInterface;

	/**
	 * Implemented by the host activity. passData stores the chosen stop's name and code through
	 * it, and case 5 reads getStop together with the bus.
	 */
	public interface OnDataPass {
		public void onDataPass(String data);

		public void stopCode(String code);

		public String getStop();
	}

	/**
	 * Implemented by the host activity. startTracking calls tracked(true) and ignores the returned
	 * value.
	 */
	public interface Tracking {
		public boolean tracked(boolean track);

		public void setTracking();
	}

	/**
	 * Static so cancelTracking can cancel notification id 0. It stays null until addVehicleTracker
	 * posts the first tracking notification, and both cancel calls check for that.
	 */
	static NotificationManager mNotificationManager;

	Tracking tracking;
	ClearTrackingListener clearTrackingListener;

	/**
	 * Implemented by the host activity. stopTracking calls it before any markers are removed.
	 */
	public interface ClearTrackingListener {
		public void callback();
	}

	OnDataPass dataPasser;

	private TextToSpeech mTts;
	private Handler handler = new Handler();
	/**
	 * Replaced by the sound preference once the map is ready. When true, each tracker update is
	 * spoken aloud.
	 */
	public boolean sound = true;

	/**
	 * Holds the current stop in whatever form its setter used: the stop name in showStopInfo, the
	 * stop id in onInfoWindowClick, and the prefixed code in getSingleBus and the getStopByCode
	 * methods. The tracker and refresh parsers are built with it as it stands.
	 */
	private String selectedStop;
	private String selectedBus;
	/**
	 * The vehicle ref with its first 9 characters removed. requestVehicle sends it as the
	 * VehicleRef query value.
	 */
	private String selectedBusCode;
	private String selectedBusName;
	private String selectedBusArrivalTime;

	private String selectedDirection;

	/**
	 * Colour for the next route polyline, advanced by nextColor. addVehicles and the restore path
	 * reset it to the first colour.
	 */
	private String lineColor;

	/**
	 * Static flag that stops tracker and refresh drawing once a bus has no distance. Only
	 * startTracking clears it.
	 */
	public static boolean finish = false;

	FragmentManager fm;
	FragmentTransaction ft;

	/**
	 * Fetched once from the child map fragment. Only setUpMapIfNeeded and traffic check it for
	 * null; every other use assumes the map was ready.
	 */
	GoogleMap mMap;

	/**
	 * Centre of the last stop search, copied from the camera target just before each request is
	 * built.
	 */
	double latitude;
	double longitude;

	/**
	 * Maps each stop marker to its Stop. onInfoWindowClick prunes it down to the clicked stop, and
	 * onSaveInstanceState rebuilds it as MarkerOptions because markers belong to the live map.
	 */
	private HashMap<Marker, Stop> markerMap = new HashMap<Marker, Stop>();
	/**
	 * Route polylines currently drawn. clearLines removes them from the map and empties the list,
	 * and onSaveInstanceState encodes their points.
	 */
	List<Polyline> lines = new ArrayList<Polyline>();
	private List<String> lineColors = new ArrayList<String>();

	/**
	 * Static, like the tracker and refresh maps, so the static cancelTracking can reach their
	 * markers. Lookups by vehicle (getKey and its siblings) scan the whole map.
	 */
	private static HashMap<Marker, Vehicle> markerBus = new HashMap<Marker, Vehicle>();
	private static HashMap<Marker, VehicleTracker> markerBusTracker = new HashMap<Marker, VehicleTracker>();
	private static HashMap<Marker, VehicleRefresh> markerBusRefresh = new HashMap<Marker, VehicleRefresh>();

	private com.getbase.floatingactionbutton.FloatingActionButton fab;

	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * constructs the fragment. Download tasks run under odd codes (1, 3, 5, 7, 9, 11, 13), and
	 * those cases pass the response text to a parser. Example: a stop search runs under code 1,
	 * case 1 starts Stop with code 2, and case 2 draws the stops.
	 */
	@SuppressLint("CommitTransaction")
	Handler asyncHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 1:
				// Stop is given code 2, the case that draws every stop found. Case 9 gives it 10
				// instead, so only the first match is shown.
				Stop mStop = new Stop(asyncHandler, 2);
				mStop.execute(new String[] { (String) msg.obj });
				BugSenseHandler.leaveBreadcrumb("GetStops");
				break;

			case 2:
				addStops((List<Stop>) msg.obj);
				BugSenseHandler.leaveBreadcrumb("ListStops");
				break;

			case 3:
				Vehicle mVehicle = new Vehicle(asyncHandler);

				mVehicle.execute(new String[] { (String) msg.obj });

				BugSenseHandler.leaveBreadcrumb("GetBuses");
				break;

			case 4:
				BugSenseHandler.leaveBreadcrumb("LoadingBuses");

				try {
					// An empty result only shows a toast, so addVehicles can rely on at least one
					// vehicle when it reads element 0. A null list or a failed cast is caught and
					// logged.
					if (((List<Vehicle>) msg.obj).size() < 1) {
						// The toast is skipped when the fragment is detached, because there is no
						// context to show it in.
						if (MainFragment.this.getActivity() != null) {

							Toast.makeText(
									MainFragment.this.getActivity()
											.getApplicationContext(),
									"No Buses at this time", Toast.LENGTH_SHORT).show();
						}
					} else {
						addVehicles((List<Vehicle>) msg.obj);
					}
				} catch (Exception ex) {
					Log.d("test", ex.toString());
				}

				BugSenseHandler.leaveBreadcrumb("LoadedBuses");
				break;

			case 5:
				BugSenseHandler.leaveBreadcrumb("GetBus");

				// The bus and stop are read from the host activity. The bus info-window branch
				// fills them through passDataForBus and earlier passData calls before it sends the
				// trip request.
				new VehicleStop(asyncHandler, busInterface.getBus(),
						dataPasser.getStop()).execute(new String[] { (String) msg.obj });
				break;

			case 6:
				BugSenseHandler.leaveBreadcrumb("GetBusInfo");

				fm = getFragmentManager();

				// Clearing the whole back stack first keeps a single panel in the container. The
				// bus panel then replaces whatever is there.
				fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				BusFragment bf = new BusFragment();
				ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in_quickplay,
						R.anim.slide_out);
				ft.replace(R.id.fragment_container, bf);
				ft.addToBackStack(null);
				ft.commit();

				break;

			case 7:
				BugSenseHandler.leaveBreadcrumb("TrackForStop");

				// The parser receives selectedStop as it is when the response is handled, not as
				// it was when the request was sent.
				VehicleTracker mVT = new VehicleTracker(asyncHandler,
						selectedStop);

				Log.d("test", "THE STOP IS" + selectedStop);

				mVT.execute(new String[] { (String) msg.obj });

				break;

			case 8:
				BugSenseHandler.leaveBreadcrumb("TrackBusForStop");

				addVehicleTracker((List<VehicleTracker>) msg.obj);

				break;

			case 9:
				BugSenseHandler.leaveBreadcrumb("SaveStop");

				Stop mStopFull = new Stop(asyncHandler, 10);
				mStopFull.execute(new String[] { (String) msg.obj });
				break;

			case 10:
				try {
					// An empty search result makes get(0) throw. The exception is caught and
					// logged, so nothing is shown.
					List<Stop> stop = ((List<Stop>) msg.obj);
					showStopAndGetBus(stop.get(0));
				} catch (Exception ex) {
					Log.d("test", ex.toString());
				}
				break;

			case 11:
				Log.d("test", "Refresh" + selectedStop);

				BugSenseHandler.leaveBreadcrumb("RefreshStop");

				// As in case 7, the stop is read when the response is handled.
				VehicleRefresh vehicleRefresh = new VehicleRefresh(asyncHandler, selectedStop);

				Log.d("test", "THE STOP IS" + selectedStop);

				vehicleRefresh.execute(new String[] { (String) msg.obj });

				break;

			case 12:
				BugSenseHandler.leaveBreadcrumb("LoadRefreshedVehicles");

				refresh((List<VehicleRefresh>) msg.obj);

				break;

			case 13:
				BugSenseHandler.leaveBreadcrumb("LoadPolylines");

				RoutePolyLine mPoly = new RoutePolyLine(asyncHandler);
				mPoly.execute(new String[] { (String) msg.obj });
				break;

			case 14:
				// Each route response draws its lines in the current colour and then advances the
				// colour.
				parseRoutePolyline((RoutePolyLine) msg.obj);
				break;
			}

		}
	};

	/**
	 * Target for the next camera move. onCreate, addVehicles, the tracker and refresh updates, and
	 * gpsUser each rebuild it.
	 */
	private CameraPosition cameraPosition;
	private GoogleApiClient mLocationClient;

	/**
	 * Read from manifest meta-data in setUpMapIfNeeded and appended to every request URL.
	 */
	private String myApiKey;

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onBackStackChanged() {
	}

	/**
	 * Tells the host activity first, then cancels the notification and takes the bus, tracker and
	 * refresh markers off the map through cancelTracking.
	 */
	public void stopTracking() {
		clearTrackingListener.callback();

		Log.d("test", "2");

		cancelTracking();
	}

	/**
	 * Copies the chosen stop into the host activity, the name through onDataPass and the code
	 * through stopCode.
	 */
	public void passData(String stopName, String stopCodeOnly) {
		dataPasser.onDataPass(stopName);

		dataPasser.stopCode(stopCodeOnly);

	}

	/**
	 * Copies the selected bus into the host activity. Callers pass the vehicle ref twice, once
	 * whole and once without its first 9 characters.
	 */
	public void passDataForBus(String busName, String busArrival,
							   String vehicleRefFull, String vehicleRefOnly) {

		busInterface.busName(busName);
		busInterface.busArrival(busArrival);
		busInterface.bus(vehicleRefFull);
		busInterface.busCode(vehicleRefOnly);
	}

	/**
	 * Clears the static finish flag so addVehicleTracker and refresh draw markers again, then
	 * tells the host activity that tracking is on.
	 */
	public void startTracking() {
		finish = false;
		tracking.tracked(true);

	}

	public void passNameOnlyForBus(String busName) {
		busInterface.busName(busName);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnDataPass, BusInterface, Tracking and
		// ClearTrackingListener, or these casts throw ClassCastException.
		dataPasser = (OnDataPass) activity;
		busInterface = (BusInterface) activity;
		tracking = (Tracking) activity;
		clearTrackingListener = (ClearTrackingListener) activity;
	}

	@Override
	public void onDestroy() {

		// Both resources are checked for null because they are created only in onCreateView;
		// stopping before shutdown ends any speech still playing.
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}

		if (mLocationClient != null)
			mLocationClient.disconnect();

		super.onDestroy();
	}

	/**
	 * Kept between view creations. onCreateView detaches the old view from its parent before it
	 * inflates a new one.
	 */
	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		BugSenseHandler.leaveBreadcrumb("ViewCreated");
		// The engine of an earlier view is shut down before it is replaced.
		if (mTts != null)
			mTts.shutdown();
		// A new engine is created for each view, with this fragment as its init listener. onInit
		// does nothing, and the language is set straight away.
		mTts = new TextToSpeech(getActivity(), this);
		mTts.setLanguage(Locale.US);

		ViewGroup parent;

		if (rootView != null) {
			parent = (ViewGroup) rootView.getParent();

			if (parent != null)
				parent.removeView(rootView);
		}

		// Any exception during setup, such as a null map, is caught and logged, and rootView is
		// returned as it stands.
		try {
			rootView = inflater.inflate(R.layout.content, container, false);
			fab = (com.getbase.floatingactionbutton.FloatingActionButton) rootView
					.findViewById(R.id.fab_1);
			fab.setOnClickListener(this);


			com.getbase.floatingactionbutton.FloatingActionButton fab_gps = (com.getbase.floatingactionbutton.FloatingActionButton) rootView.findViewById(R.id.fab_gps);
			fab_gps.setOnClickListener(this);

			// The map must be set up before the camera move and the marker restore below, because
			// both use mMap directly.
			setUpMapIfNeeded();
			setUpLocationClientIfNeeded();

			lineColors.add("#40c4ff");
			lineColors.add("Red");
			lineColors.add("Blue");
			lineColors.add("Green");

			createAds();

			// Starts at the position read from preferences in onCreate.
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

			// Stops are restored before buses. Each show method clears the back stack first, so a
			// restored bus panel replaces a restored stop panel.
			if (savedInstanceState != null) {
				BugSenseHandler.leaveBreadcrumb("SaveInstanceLoaded");

				// restore the saved stop markers and reopen the selected stop
				if (savedInstanceState.containsKey("stops")) {

					// The bundle holds maps keyed by MarkerOptions, built in onSaveInstanceState.
					// Each entry is turned back into a live marker.
					HashMap<MarkerOptions, Stop> tempMarkerMap = (HashMap<MarkerOptions, Stop>) savedInstanceState
							.getSerializable("stops");
					selectedStop = savedInstanceState
							.getString("selectedStop");

					if (tempMarkerMap != null) {

						for (Map.Entry<MarkerOptions, Stop> obj : tempMarkerMap
								.entrySet()) {

							Marker marker = mMap.addMarker(obj.getKey());

							markerMap.put(marker, obj.getValue());

							// Matching is by stop name, the form showStopInfo stores in
							// selectedStop. The matching marker gets its info window and the stop
							// panel.
							if (obj.getValue().name.equals(selectedStop)) {
								marker.showInfoWindow();
								showStopInfo(marker);
							}

						}

						// Registered only when a stop map was found, as addStops and
						// showStopAndGetBus also do.
						mMap.setOnInfoWindowClickListener(this);
					}
				}

				// The selected bus is restored even with no bus markers saved: a tracked bus is
				// asked for by its code after refresh has cleared them.
				selectedBus = savedInstanceState.getString("selectedBus");
				selectedBusCode = savedInstanceState.getString("selectedBusCode");

				// restore the saved bus markers and reopen the selected bus
				if (savedInstanceState.containsKey("buses")) {
					Log.d("Vehicle", "Saved instance contains buses");

					HashMap<MarkerOptions, Vehicle> tempMarkerBus = (HashMap<MarkerOptions, Vehicle>) savedInstanceState
							.getSerializable("buses");
					// The static map still holds the old view's markers, which the restored ones
					// replace.
					markerBus.clear();

					if (tempMarkerBus != null) {
						Log.d("Vehicle", "Saved instance buses contained valid buses");
						Log.d("Vehicle", Integer.toString(tempMarkerBus.size()));

						for (Map.Entry<MarkerOptions, Vehicle> obj : tempMarkerBus.entrySet()) {

							Log.d("Vehicle", obj.getKey().getSnippet());

							Marker marker = mMap.addMarker(obj.getKey());

							markerBus.put(marker, obj.getValue());

							Log.d("Vehicle", obj.getValue().name);

							// A restored bus whose vehicle ref equals selectedBus reopens its info
							// window and the bus panel.
							if (obj.getValue().vehicleRef.equals(selectedBus)) {
								marker.showInfoWindow();
								showBusInfo(marker);
							}
						}

					}

				}

				// restore the route lines, all drawn in the first line color
				if (savedInstanceState.containsKey("polyLines")) {
					// Route colours are not saved, so every restored line uses the first colour.
					// The next route response continues the cycle from there, starting with
					// Yellow.
					lineColor = "#40c4ff";

					ArrayList<String> encodedPolyLineList = savedInstanceState.getStringArrayList("polyLines");

					if (encodedPolyLineList != null) {

						for (String encodedPolyLine : encodedPolyLineList) {
							// Each saved string is an encoded polyline, decoded back into points
							// by PolyUtil.
							lines.add(mMap.addPolyline(new PolylineOptions().addAll(PolyUtil.decode(encodedPolyLine)).color(Color.parseColor(lineColor))));
						}

					}
				}

			}
		} catch (Exception ex) {
			Log.d("error", ex.toString());
		}

		return rootView;
	}

	/**
	 * Loads an ad into the layout's ad view only when the app's package name matches the one
	 * given, ignoring case. For any other package the view is left untouched.
	 */
	private void createAds() {
		if (getActivity().getPackageName().equalsIgnoreCase("com.EvteLin.bustimefree")) {

			AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads the camera target that onPause saved. Doubles are stored as long bit patterns (see
		// getDouble), and a first run with no saved keys falls back to the default coordinates
		// given here.
		SharedPreferences settings = getActivity().getSharedPreferences("Camera", Context.MODE_PRIVATE);
		longitude = getDouble(settings, "longitude", -74.006605);
		latitude = getDouble(settings, "latitude", 40.714623);

		LatLng startPosition = new LatLng(latitude, longitude);

		Log.d("test", Double.toString(longitude));

		// Zoom 15 with no bearing or tilt. onCreateView moves the camera here once the map exists.
		cameraPosition = new CameraPosition.Builder().target(startPosition)
				.zoom(15).bearing(0).tilt(0).build();


		fm = getFragmentManager();
		// Registers for back stack changes, though onBackStackChanged does nothing.
		fm.addOnBackStackChangedListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the camera target on every pause so the next onCreate starts where the user left
		// off. apply writes to disk in the background.
		CameraPosition mMyCam = mMap.getCameraPosition();

		double longitude = mMyCam.target.longitude;
		double latitude = mMyCam.target.latitude;

		SharedPreferences settings = getActivity().getSharedPreferences(
				"Camera", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		putDouble(prefEditor, "longitude", longitude);
		putDouble(prefEditor, "latitude", latitude);
		prefEditor.apply();
	}

	/**
	 * Markers and polylines are saved as plain data. Stop markers keep their position, title and
	 * snippet, and bus markers also get the azure icon, so any route colour set by
	 * changeMarkerColor is lost. Lines are saved as encoded point lists.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {


		BugSenseHandler.leaveBreadcrumb("InstanceSaved");

		if (!markerMap.isEmpty()) {
			HashMap<MarkerOptions, Stop> _markerOptions = new HashMap<MarkerOptions, Stop>();

			for (Map.Entry<Marker, Stop> obj : markerMap
					.entrySet()) {
				_markerOptions.put(
						new MarkerOptions().position(
								new LatLng(obj.getKey().getPosition().latitude,
										obj.getKey().getPosition().longitude))
								.snippet(obj.getKey().getSnippet())
								.title(obj.getKey().getTitle()), obj.getValue());
			}

			bundle.putSerializable("stops", _markerOptions);
		}

		if (!markerBus.isEmpty()) {
			HashMap<MarkerOptions, Vehicle> _markerOptions = new HashMap<MarkerOptions, Vehicle>();

			for (Map.Entry<Marker, Vehicle> obj : markerBus.entrySet()) {

				_markerOptions.put(
						new MarkerOptions()
								.position(
										new LatLng(obj.getKey().getPosition().latitude,
												obj.getKey().getPosition().longitude))
								.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
								.snippet(obj.getKey().getSnippet())
								.title(obj.getKey().getTitle()), obj.getValue());

			}

			bundle.putSerializable("buses", _markerOptions);
		}

		// onCreateView reads selectedBus and selectedBusCode back whether or not bus markers were
		// saved, but reads selectedStop only when stops were saved.
		bundle.putString("selectedStop", selectedStop);
		bundle.putString("selectedBus", selectedBus);
		bundle.putString("selectedBusCode", selectedBusCode);

		if (!lines.isEmpty()) {
			ArrayList<String> encodedLines = new ArrayList<String> ();

			for (Polyline ln : lines) {
				encodedLines.add(PolyUtil.encode(ln.getPoints()));
			}

			bundle.putStringArrayList("polyLines", encodedLines);
		}

		super.onSaveInstanceState(bundle);
	}

	/**
	 * Reads the API key from the application's manifest meta-data on every call. A missing
	 * meta-data bundle throws NullPointerException, which is caught and leaves myApiKey null.
	 */
	private void setUpMapIfNeeded() {

		ApplicationInfo ai;
		try {
			ai = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			myApiKey = aBundle.getString("com.EvteLin.bustime.API_KEY");

			Log.d("key", myApiKey != null ? "API key loaded" : "API key missing");

		} catch (PackageManager.NameNotFoundException e) {
			Log.e("", "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e("", "Failed to load meta-data, NullPointer: " + e.getMessage());
		}


		// The map is fetched only once. getMap can return null while the map is unavailable, and
		// then none of the listeners or settings below are applied.
		if (mMap == null) {
			SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
					.findFragmentById(R.id.map);
			mMap = mapFragment.getMap();
			if (mMap != null) {

				SharedPreferences settings = getActivity()
						.getSharedPreferences("traffic", Context.MODE_PRIVATE);
				// Traffic and sound both default to off, so the sound field's initial true lasts
				// only until the map is ready.
				boolean traffic = settings.getBoolean("traffic", false);

				// Get Sound Setting Status
				SharedPreferences settingsSound = getActivity()
						.getSharedPreferences("sound", Context.MODE_PRIVATE);
				boolean soundSet = settingsSound.getBoolean("sound", false);
				sound = soundSet;

				mMap.setTrafficEnabled(traffic);

				mMap.setMyLocationEnabled(true);

				// Remove default my location button
				mMap.getUiSettings().setMyLocationButtonEnabled(false);

				mMap.setOnMyLocationButtonClickListener(this);

				mMap.setOnMarkerClickListener(this);

			}
		}
	}

	public void showMyLocation(View view) {
		if (mLocationClient != null && mLocationClient.isConnected()) {
			String msg = "Location = "
					+ LocationServices.FusedLocationApi
					.getLastLocation(mLocationClient);

		}
	}

	/**
	 * Built once but not connected here. It connects when a location button is pressed, and
	 * onConnected then centres the camera.
	 */
	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			mLocationClient = new GoogleApiClient.Builder(getActivity())
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();

		}
	}

	public void showStops(View view) {
	}

	/**
	 * Draws every encoded segment of the route in lineColor, recolours that route's bus markers to
	 * match, then advances the colour. Example: with two routes, the first response draws in the
	 * first colour and leaves its buses azure; the second draws in Yellow and turns its buses
	 * yellow.
	 */
	private void parseRoutePolyline(RoutePolyLine routeLine) {

		for (String item : routeLine.encodedPoints) {
			lines.add(mMap.addPolyline(new PolylineOptions().addAll(PolyUtil.decode(item)).color(Color.parseColor(lineColor))));
		}

		changeMarkerColor(routeLine.id);
		nextColor();
	}

	/**
	 * Cycles through four colours: the first colour, then Yellow, Green, Purple and back to the
	 * first. Any other value is left unchanged.
	 */
	private void nextColor() {

		switch (lineColor) {
			case "#40c4ff":
				lineColor = "Yellow";
				break;
			case "Yellow":
				lineColor = "Green";
				break;
			case "Green":
				lineColor = "Purple";
				break;
			case "Purple":
				lineColor = "#40c4ff";
				break;
		}

	}

	/**
	 * Recolours only the markers whose vehicle is on the given route. Any exception is caught and
	 * logged, which ends recolouring for this route only.
	 */
	private void changeMarkerColor(String route) {
		try {
			// The first colour leaves markers at their default azure. The yellow, green and violet
			// hues match the yellow, green and purple lines.
			switch (lineColor) {
				case "#40c4ff":
					break;
				case "Yellow":
					for (Marker m : markerBus.keySet()) {
						if (markerBus.get(m).lineRef.equals(route)) {
							m.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
						}
					}
					break;
				case "Green":
					for (Marker m : markerBus.keySet()) {
						if (markerBus.get(m).lineRef.equals(route)) {
							m.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
						}
					}
					break;
				case "Purple":
					for (Marker m : markerBus.keySet()) {
						if (markerBus.get(m).lineRef.equals(route)) {
							m.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
						}
					}
					break;
			}
		} catch (Exception ex) {
			Log.d("test", ex.getMessage());
		}
	}

	/**
	 * Adds one marker per stop, titled with its name and with its direction as snippet. Earlier
	 * stop markers stay, so repeated searches add up.
	 */
	public void addStops(List<Stop> stops) {
		for (Stop obj : stops) {
			Marker marker = mMap.addMarker(new MarkerOptions()
							.position(new LatLng(obj.lat, obj.lon))
							.snippet(obj.direction).title(obj.name)
			);

			markerMap.put(marker, obj);

		}

		mMap.setOnInfoWindowClickListener(this);
	}

	/**
	 * Shows a single stop found by code (case 10). Bus markers are taken off the map and the stop
	 * is added. A stop with one route asks for arriving buses at once; a stop with more asks the
	 * user to pick a line first.
	 */
	public void showStopAndGetBus(Stop stop) {
		for (Marker m : markerBus.keySet())
			m.remove();

		final Marker marker = mMap.addMarker(new MarkerOptions()
				.position(new LatLng(stop.lat, stop.lon))
				.snippet(stop.direction).title(stop.name));

		markerMap.put(marker, stop);

		mMap.setOnInfoWindowClickListener(this);


		// A routes size of 0 or 1 sends the stop's single route as LineRef. More routes open the
		// chooser, which gains an "All" entry.
		if (stop.routes.size() <= 1) {
			DownloadWebpageTask getBus = new DownloadWebpageTask(asyncHandler, 3);

			getBus.execute(new String[]{"https://bustime.mta.info/api/siri/stop-monitoring.json?key="
					+ myApiKey
					+ "&OperatorRef=MTA&MonitoringRef="
					+ stop.code + "&LineRef=" + Uri.encode(stop.route) + "&MaximumStopVisits=4" });
		} else {
			// Adding "All" changes the stop's own routes map, so the entry stays for later taps on
			// the same stop.
			markerMap.get(marker).routes.put("All", "All");

			final CharSequence[] items = markerMap.get(marker).routes.keySet()
					.toArray(new CharSequence[0]);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Select Bus Line");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Log.d("test", items[item].toString());
					// The picked label is a key into routes, and getSingleBus turns it into the
					// line filter.
					getSingleBus(marker, items[item].toString());
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	/**
	 * Replaces all bus markers with the new list, removes old route lines, and restarts the colour
	 * cycle before any route response returns. The list must hold at least one vehicle, which case
	 * 4 checks.
	 */
	@SuppressLint("CommitTransaction")
	public void addVehicles(List<Vehicle> cars) {

		for (Marker m : markerBus.keySet())
			m.remove();

		markerBus.clear();


		clearLines();

		List<String> addedRoutes = new ArrayList<String>();

		lineColor = "#40c4ff";

		for (Vehicle obj : cars) {

			// The snippet reads "N stops away", or "1 stop away" for exactly one. For example,
			// stopsAway 3 gives "3 stops away".
			String scPresent = " stops away";
			if (obj.stopsAway != 1) {
				scPresent = " stops away";
			} else {
				scPresent = " stop away";
			}

			Marker marker = mMap
					.addMarker(new MarkerOptions()
									.position(new LatLng(obj.lat, obj.lon))
									.snippet("distance")
									.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
									.snippet(String.valueOf(obj.stopsAway) + scPresent).title(obj.name)
					);

			markerBus.put(marker, obj);

			// Only the first vehicle on each route triggers a polyline request. Example: four
			// buses on two routes make two requests, and the colours follow the order in which
			// those responses are handled.
			if (addedRoutes.contains(obj.lineRef)) {
				continue;
			} else {

				// request the route polyline once per line
				getLineForRoute(asyncHandler, 13, "https://bustime.mta.info/api/where/stops-for-route/" + Uri.encode(obj.lineRef) + ".json" + "?key=" + myApiKey + "&includePolylines=true");

				addedRoutes.add(obj.lineRef);
			}
		}

		// The first vehicle becomes the selection: the camera moves to it, its info window opens,
		// and the bus panel shows it.
		LatLng startPosition = new LatLng(cars.get(0).lat, cars.get(0).lon);

		cameraPosition = new CameraPosition.Builder().target(startPosition)
				.zoom(15).bearing(0).tilt(0).build();

		mMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));

		getKey(cars.get(0)).showInfoWindow();

		selectedBus = cars.get(0).vehicleRef;

		// Example: a 13-character ref keeps its last 4 characters as the code. A ref shorter than
		// 9 characters throws StringIndexOutOfBoundsException.
		selectedBusCode = selectedBus.substring(9, selectedBus.length());

		passDataForBus(cars.get(0).name, cars.get(0).distancePresentable,
				cars.get(0).vehicleRef,
				cars.get(0).vehicleRef.substring(9, cars.get(0).vehicleRef.length()));

		// The back stack is cleared and the bus panel replaces the container's content, the same
		// steps as case 6.
		fm = getFragmentManager();

		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		BusFragment bf = new BusFragment();

		ft = fm.beginTransaction();

		ft.setCustomAnimations(R.anim.slide_in_quickplay, R.anim.slide_out);
		ft.replace(R.id.fragment_container, bf);
		ft.addToBackStack(null);
		ft.commit();
	}

	public void clearLines() {
		for (Polyline line : lines) {
			line.remove();
		}
		lines.clear();
	}

	/**
	 * Starts a download whose response is handled under requestCode; addVehicles passes 13 for
	 * route polylines.
	 */
	private void getLineForRoute(Handler asyncHandler, int requestCode, String urlString) {
		DownloadWebpageTask mTask = new DownloadWebpageTask(asyncHandler, requestCode);

		mTask.execute(new String[]{urlString});
	}

	/**
	 * Removes the bus, tracker and refresh markers from the map but leaves the entries in their
	 * maps.
	 */
	static public void cancelTracking() {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(0);
		}

		for (Marker m : markerBus.keySet())
			m.remove();

		for (Marker m : markerBusTracker.keySet())
			m.remove();

		for (Marker m : markerBusRefresh.keySet())
			m.remove();
	}

	static private void notifyTrackingStopped() {
	}

	/**
	 * Draws the tracked bus in magenta and, for each vehicle, posts notification id 0 and may
	 * speak its distance. Because the id is fixed, a list of several vehicles leaves only the last
	 * vehicle's notification.
	 */
	public void addVehicleTracker(List<VehicleTracker> cars) {

		for (Marker m : markerBus.keySet())
			m.remove();

		for (Marker m : markerBusTracker.keySet())
			m.remove();

		for (Marker m : markerBusRefresh.keySet())
			m.remove();

		for (VehicleTracker obj : cars) {

			// A null distance means the bus is gone, so the user is told, the flag is set and the
			// notification is removed.
			if (obj.distancePresentable == null) {
				Toast.makeText(getActivity().getApplicationContext(),
						"The bus has left", Toast.LENGTH_SHORT).show();

				finish = true;

				if (mNotificationManager != null) {
					mNotificationManager.cancel(0);
				}

			}

			// finish is static and only startTracking sets it back to false. Once one vehicle has
			// no distance, every later vehicle, and every later call, is skipped here and in
			// refresh until tracking starts again.
			if (finish) {
				continue;
			}

			final Marker marker = mMap.addMarker(new MarkerOptions()
							.position(new LatLng(obj.lat, obj.lon))
							.snippet("distance")
							.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA))
							.snippet(obj.distancePresentable).title(obj.name)
			);

			// The Cancel Tracking action broadcasts to CancelTrackerReceiver, and tapping the
			// notification opens MainActivity with the extra set.
			Intent resultIntent = new Intent(getActivity(), CancelTrackerReceiver.class);

			resultIntent.setAction("com.EvteLin.bustimeLibrary.CancelTrackerReceiver");

			PendingIntent pIntent = PendingIntent.getBroadcast(getActivity(), 0, resultIntent, 0);

			Intent mainActivityIntent = new Intent(getActivity(), MainActivity.class);

			mainActivityIntent.setAction("com.EvteLin.bustimeLibrary.MainActivity");

			mainActivityIntent.putExtra("com.EvteLin.bustimeLibrary.MainActivity", 123);

			PendingIntent cIntent = PendingIntent.getActivity(getActivity(), 1,
					mainActivityIntent, 0);

			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(getActivity())
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle("Bus tracked: " + obj.name)
							.setContentText(obj.distancePresentable)
							.setContentIntent(cIntent)
							.addAction(R.drawable.ic_clear_normal, "Cancel Tracking", pIntent);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());

			stackBuilder.addParentStack(MainActivity.class);

			stackBuilder.addNextIntent(mainActivityIntent);

			PendingIntent contentIntent = stackBuilder.getPendingIntent(
					0,
					PendingIntent.FLAG_UPDATE_CURRENT
			);
			mBuilder.setContentIntent(cIntent);

			// Fetched again on each update and kept in the static field for cancelTracking.
			mNotificationManager =
					(NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

			mNotificationManager.notify(0, mBuilder.build());

			if (sound) {
				// QUEUE_FLUSH drops any speech still playing, so only the latest distance is read.
				mTts.speak(obj.distancePresentable,
						TextToSpeech.QUEUE_FLUSH, null);
			}

			markerBusTracker.put(marker, obj);
		}

		// When finish is still false, every vehicle got a marker, so the first vehicle's marker
		// exists for the camera move and its info window.
		if (!finish) {
			LatLng myLatlng = new LatLng(cars.get(0).lat, cars.get(0).lon);

			cameraPosition = new CameraPosition.Builder().target(myLatlng)
					.zoom(15).bearing(0).tilt(0).build();

			mMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));

			getKeyTracker(cars.get(0)).showInfoWindow();

		}
	}

	/**
	 * Draws the same way as addVehicleTracker but posts no notification and speaks nothing, and it
	 * stores its markers in markerBusRefresh. markerBus is also emptied, so after a refresh bus
	 * markers no longer answer info-window taps and are not saved.
	 */
	public void refresh(List<VehicleRefresh> cars) {

		for (Marker m : markerBus.keySet())
			m.remove();

		for (Marker m : markerBusTracker.keySet())
			m.remove();

		for (Marker m : markerBusRefresh.keySet())
			m.remove();

		markerBus.clear();

		for (VehicleRefresh obj : cars) {

			// Unlike addVehicleTracker, this leaves the notification posted when the bus has left.
			if (obj.distancePresentable == null) {
				Toast.makeText(getActivity().getApplicationContext(),
						"The bus has left", Toast.LENGTH_SHORT).show();

				finish = true;
			}

			if (finish) {
				continue;
			}

			final Marker marker = mMap.addMarker(new MarkerOptions()
							.position(new LatLng(obj.lat, obj.lon))
							.snippet("distance")
							.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA))
							.snippet(obj.distancePresentable).title(obj.name)
			);

			markerBusRefresh.put(marker, obj);
		}

		if (!finish) {
			LatLng myLatlng = new LatLng(cars.get(0).lat, cars.get(0).lon);

			cameraPosition = new CameraPosition.Builder().target(myLatlng)
					.zoom(15).bearing(0).tilt(0).build();

			mMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));

			getKeyRefresh(cars.get(0)).showInfoWindow();

		}
	}

	/**
	 * Linear search by value equality. Returns null when the vehicle has no marker.
	 */
	private Marker getKey(Vehicle vehicle) {
		for (Marker m : markerBus.keySet()) {
			if (markerBus.get(m).equals(vehicle))
				return m;
		}

		return null;
	}

	private Marker getBusByLineRef(String lineRef) {
		for (Marker m : markerBus.keySet()) {
			if (markerBus.get(m).lineRef.equals(lineRef)) {
				return m;
			}
		}

		return null;
	}

	private Marker getKeyTracker(VehicleTracker vehicle) {
		for (Marker m : markerBusTracker.keySet()) {
			if (markerBusTracker.get(m).equals(vehicle))
				return m;
		}

		return null;
	}

	private Marker getKeyRefresh(VehicleRefresh vehicle) {
		for (Marker m : markerBusRefresh.keySet()) {
			if (markerBusRefresh.get(m).equals(vehicle))
				return m;
		}

		return null;
	}


	/**
	 * Returning true skips the map's default behaviour. The camera moves once the client connects
	 * and onConnected runs gpsUser.
	 */
	@Override
	public boolean onMyLocationButtonClick() {

		mLocationClient.connect();
		return true;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		gpsUser();
	}

	/**
	 * Moves the camera to the last known location at zoom 17. When the animation completes and a
	 * network is up, it searches for stops around the new centre. With no last location, the
	 * NullPointerException is caught and the camera stays where it is.
	 */
	private void gpsUser() {
		try {

			if (mLocationClient != null && mLocationClient.isConnected()) {
				cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(
								LocationServices.FusedLocationApi
										.getLastLocation(mLocationClient)
										.getLatitude(),
								LocationServices.FusedLocationApi
										.getLastLocation(mLocationClient)
										.getLongitude())).zoom(17).bearing(0)
						.tilt(0).build();

				mMap.animateCamera(
						CameraUpdateFactory.newCameraPosition(cameraPosition),
						new GoogleMap.CancelableCallback() {

							// Runs only when the animation completes. A cancelled animation
							// (onCancel) starts no search, and with no network nothing happens.
							@Override
							public void onFinish() {

								ConnectivityManager connMgr = (ConnectivityManager) getActivity()
										.getSystemService(
												Context.CONNECTIVITY_SERVICE);
								NetworkInfo networkInfo = connMgr
										.getActiveNetworkInfo();
								if (networkInfo == null
										|| !networkInfo.isConnected()) {
								} else {
									CameraPosition mMyCam = mMap
											.getCameraPosition();

									longitude = mMyCam.target.longitude;
									latitude = mMyCam.target.latitude;

									// The same request as the search button: code 1, stops within
									// radius 400 of the camera centre.
									DownloadWebpageTask onlyStops = new DownloadWebpageTask(
											asyncHandler, 1);
									onlyStops
											.execute("https://bustime.mta.info/api/where/stops-for-location.json?key="
													+ myApiKey
													+ "&lat="
													+ latitude
													+ "&lon="
													+ longitude
													+ "&radius=400");

									Toast.makeText(getActivity()
											.getApplicationContext(),
											"Retrieving stops", Toast.LENGTH_SHORT).show();
								}

							}

							@Override
							public void onCancel() {
							}
						});

			}
		} catch (NullPointerException er) {
			Log.d("test", er.getMessage());
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	/**
	 * Returns false so the map still centres on the marker and opens its info window. Only stop
	 * markers also open the stop panel.
	 */
	@Override
	public boolean onMarkerClick(final Marker clickedMarker) {
		mMap.getUiSettings().setZoomControlsEnabled(false);

		if (markerMap.containsKey(clickedMarker)) {
			showStopInfo(clickedMarker);
		}

		return false;
	}

	/**
	 * Stores the stop name as selectedStop and passes the name and code to the host activity. It
	 * then clears the back stack and adds the stop panel under the back stack name "stop", with
	 * animations for both entering and popping.
	 */
	@SuppressLint("CommitTransaction")
	private void showStopInfo(Marker clickedMarker) {

		selectedStop = markerMap.get(clickedMarker).name;

		passData(markerMap.get(clickedMarker).name, markerMap.get(clickedMarker).code);

		fm = getFragmentManager();

		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		StopFragment sf = new StopFragment();
		ft = fm.beginTransaction();

		ft.setCustomAnimations(R.anim.slide_in_quickplay, R.anim.slide_out,
				R.anim.slide_in_quickplay, R.anim.slide_out);
		ft.add(R.id.fragment_container, sf);
		ft.addToBackStack("stop");
		ft.commit();

	}

	/**
	 * Called only when a saved bus is restored. The marker must be in markerBus, because the
	 * vehicle is read from it without a check. The panel is added rather than replacing the
	 * container's content.
	 */
	@SuppressLint("CommitTransaction")
	private void showBusInfo(final Marker clickedMarker) {

		Vehicle _vehicle = markerBus.get(clickedMarker);

		passDataForBus(_vehicle.name, _vehicle.distancePresentable,
				_vehicle.vehicleRef, _vehicle.vehicleRef.substring(9, _vehicle.vehicleRef.length()));

		fm = getFragmentManager();

		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		BusFragment bf = new BusFragment();

		ft = fm.beginTransaction();

		ft.setCustomAnimations(R.anim.slide_in_quickplay, R.anim.slide_out,
				R.anim.slide_in_quickplay, R.anim.slide_out);
		ft.add(R.id.fragment_container, bf);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * A stop's window narrows the map to that stop and asks for its buses. A bus's window selects
	 * the bus and asks for its trip (code 5). Windows of other markers do nothing.
	 */
	@Override
	public void onInfoWindowClick(final Marker clickedMarker) {

		if (markerMap.containsKey(clickedMarker)) {

			// hide all other stops.

			Iterator<Map.Entry<Marker, Stop>> iterator = markerMap.entrySet().iterator();
			// Removing through the iterator keeps the loop valid while entries are dropped, and
			// each dropped marker is also taken off the map.
			while (iterator.hasNext()) {
				Map.Entry<Marker, Stop> entry = iterator.next();
				if (!entry.getKey().equals(clickedMarker)) {
					entry.getKey().remove();
					iterator.remove();
				}
			}

			Log.d("stopsInfo", Integer.toString(markerMap.size()));

			if (markerMap.get(clickedMarker).routes.size() <= 1) {
				// This branch stores the stop id, not the prefixed code that getSingleBus stores
				// after the line chooser.
				selectedStop = markerMap.get(clickedMarker).id;

				passData(markerMap.get(clickedMarker).name,
						markerMap.get(clickedMarker).code);

				DownloadWebpageTask getBus = new DownloadWebpageTask(
						asyncHandler, 3);

				getBus.execute(new String[]{"https://bustime.mta.info/api/siri/stop-monitoring.json?key="
						+ myApiKey
						+ "&OperatorRef=MTA&MonitoringRef="
						+ markerMap.get(clickedMarker).code
						+ "&LineRef="
						+ Uri.encode(markerMap.get(clickedMarker).route)
						+ "&MaximumStopVisits=4" });
			} else {
				markerMap.get(clickedMarker).routes.put("All", "All");

				final CharSequence[] items = markerMap.get(clickedMarker).routes
						.keySet().toArray(new CharSequence[0]);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("Select Bus Line");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						Log.d("test", items[item].toString());
						getSingleBus(clickedMarker, items[item].toString());
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

			}
		}

			else if (markerBus.containsKey(clickedMarker)) {
			// when the bus is selected

			selectedBus = markerBus.get(clickedMarker).vehicleRef;

			selectedBusCode = selectedBus.substring(9, selectedBus.length());

			passDataForBus(clickedMarker.getTitle(),
					markerBus.get(clickedMarker).distancePresentable, markerBus
							.get(clickedMarker).vehicleRef, markerBus
							.get(clickedMarker).vehicleRef.substring(9,
							markerBus.get(clickedMarker).vehicleRef.length()));

			// The trip response is handled under code 5, which reads the bus and stop just passed
			// to the host activity.
			startGetVehicleStops(markerBus.get(clickedMarker).vehicleRef);

		}

	}

	/**
	 * Picking "All" leaves out LineRef, so every route at the stop is returned. Any other pick
	 * sends the route value stored under that label. Either way at most 4 visits are requested.
	 */
	private void getSingleBus(Marker clickedMarker, String routeName) {

		selectedStop = "MTA_" + markerMap.get(clickedMarker).code;

		DownloadWebpageTask getBus = new DownloadWebpageTask(
				asyncHandler, 3);

		if (routeName.equals("All")) {
			getBus.execute(new String[]{"https://bustime.mta.info/api/siri/stop-monitoring.json?key="
					+ myApiKey + "&OperatorRef=MTA&MonitoringRef=MTA_"
					+ markerMap.get(clickedMarker).code + "&MaximumStopVisits=4" });
		} else {
			getBus.execute(new String[]{"https://bustime.mta.info/api/siri/stop-monitoring.json?key="
					+ myApiKey + "&OperatorRef=MTA&MonitoringRef=MTA_"
					+ markerMap.get(clickedMarker).code + "&LineRef="
					+ Uri.encode(markerMap.get(clickedMarker).routes.get(routeName))
					+ "&MaximumStopVisits=4" });
		}
	}

	/**
	 * The trip comes with its schedule, and case 5 parses it with VehicleStop.
	 */
	public void startGetVehicleStops(String vehicleRef) {
		DownloadWebpageTask downloadWebpageTask = new DownloadWebpageTask(
				asyncHandler, 5);

		downloadWebpageTask
				.execute("https://bustime.mta.info/api/where/trip-for-vehicle/"
						+ Uri.encode(vehicleRef) + ".json?" + "key="
						+ myApiKey + "&includeSchedule=true");
	}

	@Override
	public void onTrackSelected() {
	}

	/**
	 * Case 7 parses the response with VehicleTracker, and case 8 draws it.
	 */
	public void startTrackVehicle() {
		requestVehicle(7);
	}

	/**
	 * Asks for the tracked bus again; VehicleRefresh parses it (code 11) and refresh shows it.
	 */
	public void refreshTrackedVehicle() {
		requestVehicle(11);
	}

	private void requestVehicle(int requestCode) {
		Log.d("test", selectedBusCode);

		// The response comes back under requestCode, 7 to be parsed by VehicleTracker and 11 by
		// VehicleRefresh, against selectedStop. selectedBusCode is the vehicle ref without its
		// first 9 characters.
		DownloadWebpageTask getBus = new DownloadWebpageTask(asyncHandler, requestCode);

		getBus.execute(new String[]{"https://bustime.mta.info/api/siri/vehicle-monitoring.json?key="
				+ myApiKey
				+ "&VehicleRef="
				+ Uri.encode(selectedBusCode)
				+ "&VehicleMonitoringDetailLevel=calls&MaximumStopVisits=4" });

	}

	/**
	 * Returns the bus name field as it stands; getArrivalTime below does the same for the arrival
	 * time.
	 */
	@Override
	public String getData() {
		return selectedBusName;
	}

	@Override
	public String getArrivalTime() {
		return selectedBusArrivalTime;
	}

	/**
	 * The search button looks for stops around the current camera centre, not the user's position.
	 * The GPS button connects first when needed, because gpsUser needs a connected client.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.fab_1) {
			ConnectivityManager connMgr = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo == null || !networkInfo.isConnected()) {
				Toast.makeText(getActivity().getApplicationContext(),
						"No internet connection, please try again", Toast.LENGTH_SHORT).show();
			} else {
				CameraPosition mMyCam = mMap.getCameraPosition();

				longitude = mMyCam.target.longitude;
				latitude = mMyCam.target.latitude;

				DownloadWebpageTask onlyStops = new DownloadWebpageTask(
						asyncHandler, 1);
				onlyStops
						.execute("https://bustime.mta.info/api/where/stops-for-location.json?key="
								+ myApiKey
								+ "&lat="
								+ latitude
								+ "&lon="
								+ longitude
								+ "&radius=400");

				Toast.makeText(getActivity().getApplicationContext(),
						"Retrieving stops", Toast.LENGTH_SHORT).show();

			}
		}
		else if (v.getId() == R.id.fab_gps) {

			if (mLocationClient == null || !mLocationClient.isConnected()) {
				mLocationClient.connect();
			} else {
				gpsUser();
			}
		}
	}

	/**
	 * Searches by stop code under code 9. Case 10 then shows the first match and asks for its
	 * buses. selectedStop is set before the network check, so it changes even when no request is
	 * sent.
	 */
	public void getStopByCode(String stopWithoutMta) {

		selectedStop = "MTA_" + stopWithoutMta;

		ConnectivityManager connMgr = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()) {
			Toast.makeText(getActivity().getApplicationContext(),
					"No internet connection, please try again", Toast.LENGTH_SHORT).show();

		} else {

			DownloadWebpageTask onlyStops = new DownloadWebpageTask(
					asyncHandler, 9);

			onlyStops
					.execute("https://bustime.mta.info/api/where/stops-for-location.json?key="
							+ myApiKey + "&query=" + Uri.encode(stopWithoutMta));

		}

	}

	/**
	 * Works like getStopByCode after removing "MTA_" wherever it appears. Example: "MTA_123" and
	 * "123" both search for 123 and set selectedStop to "MTA_123".
	 */
	public void getStopByCodeFull(String stopCode) {
		String stopWithoutMta = stopCode.replace("MTA_", "");

		selectedStop = "MTA_" + stopWithoutMta;

		ConnectivityManager connMgr = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()) {
			Toast.makeText(getActivity().getApplicationContext(),
					"No internet connection, please try again", Toast.LENGTH_SHORT).show();

		} else {
			DownloadWebpageTask onlyStops = new DownloadWebpageTask(
					asyncHandler, 9);

			onlyStops
					.execute("https://bustime.mta.info/api/where/stops-for-location.json?key="
							+ myApiKey + "&query=" + Uri.encode(stopWithoutMta));

		}
	}

	@Override
	public String getStop() {
		return selectedStop;
	}

	/**
	 * Changes only the live map. setUpMapIfNeeded applies the saved traffic preference when the
	 * map is first set up.
	 */
	public boolean traffic(boolean track) {

		// Switches traffic on or off. The method always returns false.
		if (track == false) {
			if (mMap != null) {
				mMap.setTrafficEnabled(false);
			}
		} else {
			if (mMap != null) {
				mMap.setTrafficEnabled(true);
			}

		}

		return false;

	}

	/**
	 * Preferences have no double type, so the exact 64 bits of the double are stored as a long.
	 * getDouble reverses this.
	 */
	private SharedPreferences.Editor putDouble(SharedPreferences.Editor edit,
											   String key, double value) {
		return edit.putLong(key, Double.doubleToRawLongBits(value));
	}

	/**
	 * A missing key returns the default's bits, which convert back to the default exactly.
	 * Example: with no saved longitude, the -74.006605 default comes back unchanged.
	 */
	double getDouble(SharedPreferences prefs, String key, double defaultValue) {
		return Double.longBitsToDouble(prefs
				.getLong(key, Double.doubleToLongBits(defaultValue)));
	}

	@Override
	public void onInit(int status) {
	}

	/**
	 * Runs the search for selectedStop again through getStopByCodeFull, so a refresh shows the
	 * stop and its buses anew.
	 */
	@Override
	public void onRefreshSelected() {
		getStopByCodeFull(selectedStop);
	}

}
