/*
 * Drives the main screen: an asset map plus other screens picked from a navigation drawer whose
 * entries follow the user's capability flags. Data comes from RemoteDataSyncService: requests go
 * out as numbered Messages through a bound Messenger, and answers come back as broadcasts that
 * ValidUserUpdateReceiver routes to the fragment found by tag. onCreate restores the user from
 * saved state or preferences, or starts sign-in; onResume starts and binds the service and
 * registers the receiver; onServiceConnected hands the user over. The refresh broadcast then sets
 * capabilities, rebuilds the drawer and shows the map, while selection, asset lists and history
 * settings persist through the instance bundle and preferences.
 */
package dorlaren.mobile.tds;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import dorlaren.mobile.tds.backend.domain.Asset;
import dorlaren.mobile.tds.backend.domain.AssetFilters;
import dorlaren.mobile.tds.backend.domain.AssetHistoryData;
import dorlaren.mobile.tds.backend.domain.DisplayableAsset;
import dorlaren.mobile.tds.backend.domain.GeoArea;
import dorlaren.mobile.tds.backend.domain.ReportData;
import dorlaren.mobile.tds.backend.services.RemoteDataSyncService;
import dorlaren.mobile.tds.backend.shared.Alert;
import dorlaren.mobile.tds.backend.shared.AssetGroup;
import dorlaren.mobile.tds.backend.shared.AssetVideoAvailability;
import dorlaren.mobile.tds.backend.shared.AssetVideoAvailabilityForDate;
import dorlaren.mobile.tds.backend.shared.CapabilityModel;
import dorlaren.mobile.tds.backend.shared.EarthPoint;
import dorlaren.mobile.tds.backend.shared.HeatMapPoint;
import dorlaren.mobile.tds.backend.shared.MapDisplayVehicle;
import dorlaren.mobile.tds.backend.shared.MessageThread;
import dorlaren.mobile.tds.backend.shared.TDSMonitorGroup;
import dorlaren.mobile.tds.backend.shared.ValidUser;
import dorlaren.mobile.tds.fragment.AssetDetailsFragment;
import dorlaren.mobile.tds.fragment.AssetFiltersFragment;
import dorlaren.mobile.tds.fragment.AssetHistoryFragment;
import dorlaren.mobile.tds.fragment.AssetMessageFragment;
import dorlaren.mobile.tds.fragment.AssetSearchDialogFragment;
import dorlaren.mobile.tds.fragment.AssetVideoAvailabilityFragment;
import dorlaren.mobile.tds.fragment.AuthenticationFailureFragment;
import dorlaren.mobile.tds.fragment.DatePickerFragment;
import dorlaren.mobile.tds.fragment.EditAlertFragment;
import dorlaren.mobile.tds.fragment.GMapFragment;
import dorlaren.mobile.tds.fragment.GeoAreaSearchDialogFragment;
import dorlaren.mobile.tds.fragment.MessagingFragment;
import dorlaren.mobile.tds.fragment.MobileMapFragment;
import dorlaren.mobile.tds.fragment.NoHistoryFoundDialogFragment;
import dorlaren.mobile.tds.fragment.NoNetworkConnectionFragment;
import dorlaren.mobile.tds.fragment.ReportFragment;
import dorlaren.mobile.tds.fragment.SearchTypeDialogFragment;
import dorlaren.mobile.tds.fragment.ServerConnectionFailureDialogFragment;
import dorlaren.mobile.tds.fragment.SimpleReportFragment;
import dorlaren.mobile.tds.fragment.TDSMonitorFragment;
import dorlaren.mobile.tds.fragment.TimePickerFragment;

/**
 * Acts as the listener for the dialogs and fragments it hosts, so their callbacks land here and
 * are turned into a service message, a fragment swap or a change to this class's own fields. It is
 * also the playback control target given to UnhideableMediaController during history play.
 */
public class MapActivity extends Activity 
								implements 	SharedPreferences.OnSharedPreferenceChangeListener, 
											SearchTypeDialogFragment.SearchTypeListener,
											AssetSearchDialogFragment.AssetSearchListener,
											GeoAreaSearchDialogFragment.GeoAreaSearchListener,
											ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener,
											AuthenticationFailureFragment.AuthenticationFailureOKSelectedListener,
											NoNetworkConnectionFragment.NoNetworkConnectionOKSelectedListener,
											MobileMapFragment.MapFragmentListener,
											DatePickerFragment.DatePickerListener,
											TimePickerFragment.TimePickerListener,
											AssetHistoryFragment.AssetHistoryFragmentListener,
											UnhideableMediaController.MyMediaPlayerControl,
											NoHistoryFoundDialogFragment.NoHistoryFoundButtonListener,
											SimpleReportFragment.SimpleReportClickListener,
											AssetMessageFragment.AssetMessageFragmentListener,
											MessagingFragment.MessagingFragmentListener,
											EditAlertFragment.EditAlertFragmentListener,
											AssetVideoAvailabilityFragment.VideoAssetFragmentListener,
											AssetFiltersFragment.AssetFilterFragmentListener,
											AssetDetailsFragment.AssetDetailsFragmentListener,
											ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Drawer views and the toggle are created only by setUpActionDrawer, which runs on API level
	 * ICE_CREAM_SANDWICH and above. Below that they stay null, and every use of them sits behind
	 * the same version check or a null check.
	 */
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	/**
	 * Drawer labels in adapter order. setDrawerItems rebuilds it, and DrawerItemClickListener and
	 * selectItem look entries up by position or label, so the adapter must always be built from
	 * this same array.
	 */
	private String[] mMenuOptions;
	/**
	 * Title currently shown in the action bar, kept by the setTitle override so the drawer's close
	 * callback can put it back.
	 */
	private String mTitle;
	/**
	 * Activity title captured when the drawer is set up, shown while the drawer is open.
	 */
	private CharSequence mDrawerTitle;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Signed-in user handed to the service and fragments. It comes from the sign-in result, the
	 * instance bundle, preferences or the refresh broadcast, and is set to null after a password
	 * reset until the next refresh broadcast supplies the full user.
	 */
	private ValidUser validUser;
	/**
	 * Created on the first onResume and reused after that; registered on every resume and
	 * unregistered on every pause.
	 */
	private ValidUserUpdateReceiver validUserUpdateReceiver;

	/**
	 * Service Messenger, set in onServiceConnected and cleared on disconnect. Binding is
	 * asynchronous, so it is still null during the first onResume.
	 */
	private Messenger mBoundService;
	/**
	 * Same object as this, stored in onCreate for use inside anonymous classes and for preference
	 * lookups.
	 */
	private MapActivity context;

	/**
	 * Set true as soon as bindService is called, before the connection exists, which is why
	 * senders also check mBoundService for null.
	 */
	private boolean mIsBound;

	/**
	 * Request code for the sign-in activity; its result is handled by the ACTIVITY_AUTHENTICATE
	 * case of onActivityResult.
	 */
	private static final int ACTIVITY_AUTHENTICATE = 2;
	private static final int MENU_SAMPLES = 2;
	private static final int MENU_ABOUT = 3;
	/**
	 * Request code used when SettingsActivity is started from the settings menu item.
	 */
	private static final int SETTINGS_UPDATE = 3;

	/**
	 * Handler message code that re-runs selectItem for the current drawer selection.
	 */
	private static final int AUTHENTICATION_RESULT = 10;

	/**
	 * Handler message codes posted by the history-loaded branch of the receiver: with data the
	 * playback controller is built, without data the no-history dialog opens. They share the
	 * handler's code space with the error codes 96, 98 and 99, so they must stay distinct from
	 * them.
	 */
	private static final int ASSET_HISTORY_LOADER_RESULT_WITH_DATA = 6;
	private static final int ASSET_HISTORY_LOADER_RESULT_WITHOUT_DATA = 7;
	/**
	 * Handler message code that opens the history settings dialog.
	 */
	private static final int ASSET_LIST_FOR_MAP_HISTORY_LOADER_RESULT = 12;
	/**
	 * Request code for PasswordExpiredActivity, which is started when the service reports error
	 * code 54.
	 */
	private static final int ACTIVITY_PASSWORD_EXPIRED = 4;

	static final int ASSET_SEARCH_DIALOG_ID =  23;
	static final int SERVER_CONNECTION_FAILURE_DIALOG_ID = 21;
	static final int AUTHENTICATION_FAILURE_DIALOG_ID = 20;

	/**
	 * Parallel to assetIds: index i of both arrays describes the same asset, in the order of the
	 * last DATA_REFRESH broadcast. Both become null whenever the company, asset group or filters
	 * change, which keeps the history menu inactive until new assets arrive.
	 */
	private String[] assetNames;
	/**
	 * Asset ids in broadcast order; historyAssetOffset and the message dialog offset are indexes
	 * into this array.
	 */
	private long[] assetIds;
	/**
	 * Asset groups from the service, passed to reports and settings; while this is null,
	 * updateAndRequestData asks the service for them.
	 */
	private AssetGroup[] assetGroups;
	/**
	 * Last video availability list, kept so showVideo and a recreated activity can show it without
	 * a new request.
	 */
	private AssetVideoAvailability[] assetVideoAvailability;

	/**
	 * Video availability request parameters, where -1 means not chosen yet.
	 * refreshAssetVideoAvailability fills both dates on its first call and reuses them on later
	 * calls.
	 */
	private Long assetVideoAvailabilityAssetId = -1L;
	private Long assetVideoAvailabilityStartDate = -1L;
	private Long assetVideoAvailabilityEndDate = -1L;

	/**
	 * Read from preferences or the bundle, and written back to preferences after a successful
	 * sign-in.
	 */
	private long maxCommMilliseconds;

	/**
	 * Numeric screen ids; MENU_LAST_ID equals REPORTS, which is 4.
	 */
	public static final int MAP = 0;
	public static final int ASSET_MONITORING = 2;
	public static final int TDS_MONITORS = 3;
	public static final int REPORTS = 4;
	public static final int GOOGLE_MAP = 5;
	public static final int MENU_LAST_ID = REPORTS;

	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	public static final int LOADING_DIALOG = 0;
	
	/**
	 * Current history request settings. An offset of -1 means no asset history is selected; any
	 * other value makes onServiceConnected resend the request after the activity is recreated.
	 * historyMinutes is a decimal string that is parsed into an integer duration.
	 */
	private int historyAssetOffset = -1;
	private String historyDate;
	private String historyTime;
	private String historyMinutes;
	/**
	 * Whether history playback follows the asset; starts true and returns to true when history is
	 * cleared.
	 */
	private boolean historyFollow = true;

	// Track current selected item so we know when it changes
	private String currentDrawerSelection = null;

	/**
	 * Capability flags. The refresh broadcast only ever sets them to true, so a capability seen
	 * once stays on for the life of the activity unless a saved bundle restores false. They decide
	 * drawer entries, menu item visibility and several fragment arguments.
	 */
	private boolean hasTextMessaging = false;
	private boolean hasAlertLog = false;
	private boolean hasVideoViewer = false;
	private boolean hasAlertMonitor = false;
	private boolean hasAssetMonitoring = false;
	private boolean hasAssetHistory = false;
	private boolean hasEngineStatsReport = false;

	/**
	 * Items found in the last inflated menu. findItem gives null when that menu lacks the id, so
	 * every use is guarded.
	 */
	private MenuItem refreshMenuItem = null;
	private MenuItem messageMenuItem = null;
	private MenuItem messagingMenuItem = null;
	private MenuItem historyMenuItem = null;
	private MenuItem filterMenuItem = null;

	private long refreshSeconds = 60;
	private boolean refreshAllowed = false;

	/**
	 * Playback controller for asset history; null means none is showing. The handler builds one
	 * only while this is null, so releasing and nulling it is what lets the next history load
	 * create a fresh controller.
	 */
	private UnhideableMediaController mcontroller;

	public static final int TEXT_MESSAGING = 1;

	/**
	 * Chooses one of three starts: no saved user id opens sign-in, a saved instance bundle
	 * restores every field, and otherwise the user is rebuilt from preferences. Service binding
	 * and broadcast registration are left to onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.main);

		SharedPreferences globalPreferences;
		SharedPreferences previousPreferences;
		SharedPreferences.Editor editor;
		SharedPreferences.Editor previousEditor;

		globalPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Migrate any old preferences
		if(globalPreferences.getString(getString(R.string.prefs_userid), null ) == null)	{
			// Migration runs only when the default store has no user id but the older private file
			// named by prefs_name has one. Four keys are copied, with the time zone defaulting to
			// US/Eastern, and the old file is then cleared so later launches skip this step.
			previousPreferences = this.getSharedPreferences( getString(R.string.prefs_name), MODE_PRIVATE);
			if( previousPreferences.getString( getString(R.string.prefs_userid), null) != null ) {
				// There are old preferences, migrate them over
				editor = globalPreferences.edit();
				editor.putString(getString(R.string.prefs_userid), previousPreferences.getString(getString(R.string.prefs_userid),null));
				editor.putString(getString(R.string.prefs_password), previousPreferences.getString(getString(R.string.prefs_password),null));
				editor.putLong(getString(R.string.prefs_company_location_id), previousPreferences.getLong(getString(R.string.prefs_company_location_id),0));
				editor.putString(getString(R.string.prefs_time_zone_id), previousPreferences.getString(getString(R.string.prefs_time_zone_id), "US/Eastern"));
				editor.apply();
				
				previousEditor = previousPreferences.edit();
				previousEditor.clear();
				previousEditor.apply();
			}
		}

		// Fix up preference settings from older iterations.
		if(globalPreferences.getString(getString(R.string.prefs_tile_provider), null) != null) {
			// Runs only while a tile provider key exists. The key is removed in both branches, so
			// this block acts at most once; a provider value other than the one compared also
			// drops the saved center latitude and longitude.
			editor = globalPreferences.edit();
			if( !globalPreferences.getString(getString(R.string.prefs_tile_provider), null).equals("Google Maps") ) {
				// Has a non-Google tile source configured. Reset map data.
				editor.remove( getString(R.string.prefs_center_lat) );
				editor.remove( getString(R.string.prefs_center_lon) );
				editor.remove( getString(R.string.prefs_tile_provider) );
			}
			else {
				editor.remove(getString(R.string.prefs_tile_provider));
			}
			editor.apply();		
		}

		// Watch for preference changes.
		globalPreferences.registerOnSharedPreferenceChangeListener(this);

		// Init this before anything else
		currentDrawerSelection = getString(R.string.drawer_option_map);

		// The drawer selection, set just above, must be non-null from here on because
		// onCreateOptionsMenu and selectItem call equals on it. In the sign-in branch the drawer
		// is set up first so that selectItem, called after a successful sign-in, finds
		// mMenuOptions and mDrawerList ready.
		if(globalPreferences.getString(getString(R.string.prefs_userid), null) == null) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				setUpActionDrawer();			
			}

			// No user id preference, so start the authenticate activity
			startActivityForResult(new Intent(this, SigninActivity.class), ACTIVITY_AUTHENTICATE);
		}
		else if( savedInstanceState != null) {
			// Keys mirror onSaveInstanceState; onRestoreInstanceState later reads the same bundle
			// again.
			validUser = savedInstanceState.getParcelable( "validUser" );
			maxCommMilliseconds = savedInstanceState.getLong(getString(R.string.prefs_max_comm_milliseconds));
			assetIds = savedInstanceState.getLongArray( getString(R.string.asset_ids) );
			Parcelable[] parcelableAssetGroups = savedInstanceState.getParcelableArray( "assetGroups" );
			if( parcelableAssetGroups != null ) {
				// getParcelableArray returns a Parcelable array, so Arrays.copyOf with a target
				// class builds a properly typed AssetGroup array; a plain cast to AssetGroup[]
				// could throw ClassCastException.
				assetGroups = Arrays.copyOf(parcelableAssetGroups, parcelableAssetGroups.length, AssetGroup[].class);
			}
			Parcelable[] parcelableAssetVideoAvailability = savedInstanceState.getParcelableArray( "assetVideoAvailability" );
			if( parcelableAssetVideoAvailability != null ) {
				assetVideoAvailability = Arrays.copyOf(parcelableAssetVideoAvailability, parcelableAssetVideoAvailability.length, AssetVideoAvailability[].class);			
			}
			assetNames = savedInstanceState.getStringArray( getString(R.string.asset_names) );
			historyAssetOffset = savedInstanceState.getInt(getString(R.string.history_asset_offset));
			historyDate = savedInstanceState.getString(getString(R.string.history_date));
			historyTime = savedInstanceState.getString(getString(R.string.history_time));
			historyMinutes = savedInstanceState.getString(getString(R.string.history_minutes));
			historyFollow = savedInstanceState.getBoolean(getString(R.string.history_follow));
			currentDrawerSelection = savedInstanceState.getString(getString(R.string.current_drawer_selection));
			hasTextMessaging = savedInstanceState.getBoolean(getString(R.string.has_text_messaging));
			hasAlertLog = savedInstanceState.getBoolean(getString(R.string.has_alert_log));
			hasAlertMonitor = savedInstanceState.getBoolean(getString(R.string.has_alert_monitor));
			hasVideoViewer = savedInstanceState.getBoolean(getString(R.string.has_video_viewer));
			hasAssetMonitoring = savedInstanceState.getBoolean(getString(R.string.has_asset_monitoring));
			hasAssetHistory = savedInstanceState.getBoolean(getString(R.string.has_asset_history));
			hasEngineStatsReport = savedInstanceState.getBoolean(getString(R.string.has_engine_stats_report));

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				setUpActionDrawer();
				// setUpActionDrawer has just filled mMenuOptions, so the restored selection
				// becomes the title again.
				if( mMenuOptions != null )
					setTitle(currentDrawerSelection);														
			}
		}
		else {
			// Attempt to restore user information from shared preferences
			validUser = new ValidUser();
			// Defaults when a key is missing: company location 0, time zone US/Eastern, asset
			// group -1 and the all-groups label. Capability flags stay false in this branch, so
			// only the map entry appears in the drawer until the refresh broadcast arrives.
			validUser.setUserId(globalPreferences.getString(getString(R.string.prefs_userid), null));
			validUser.setPassword(globalPreferences.getString(getString(R.string.prefs_password), null));
			validUser.setCompanyLocationId(globalPreferences.getLong(getString(R.string.prefs_company_location_id), 0));
			validUser.setTimezoneId(globalPreferences.getString(getString(R.string.prefs_time_zone_id), "US/Eastern"));
			validUser.setAssetGroupId(globalPreferences.getLong(getString(R.string.prefs_asset_group_id), -1));
			validUser.setAssetGroupName(globalPreferences.getString(getString(R.string.prefs_asset_group), getString(R.string.all_groups)));
			currentDrawerSelection = globalPreferences.getString(getString(R.string.current_drawer_selection),getString(R.string.drawer_option_map));

			// Each filter value reads -1 when its preference was never written;
			// saveAssetFilterPrefs writes these same keys.
			AssetFilters assetFilters = validUser.getAssetFilters();
			assetFilters.setStatus(globalPreferences.getString( getString(R.string.prefs_asset_filters_status), null ));
			assetFilters.setIdleSeconds( globalPreferences.getInt( getString(R.string.prefs_asset_filters_idle_seconds), -1 ));
			assetFilters.setRunSeconds( globalPreferences.getInt( getString(R.string.prefs_asset_filters_run_seconds), -1 ));
			assetFilters.setStops( globalPreferences.getInt( getString( R. string.prefs_asset_filters_stops), -1 ));
			assetFilters.setOpenAlerts( globalPreferences.getInt( getString( R. string.prefs_asset_filters_open_alerts), -1 ));

			maxCommMilliseconds = globalPreferences.getLong(getString(R.string.prefs_max_comm_milliseconds), 0);
			// Clearing the history state here means onServiceConnected resends no history request
			// on a fresh start.
			historyAssetOffset = -1;
			historyDate = null;
			historyTime = null;
			assetIds = null;
			assetNames = null;

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				setUpActionDrawer();			
			}
		}

	}

	/**
	 * Builds the labels in a fixed order (map, messaging, asset monitoring, alert monitors,
	 * reports, video), adding each optional one only when its flag is set, and stores the result
	 * in mMenuOptions. Example: with only hasTextMessaging and hasEngineStatsReport true the array
	 * is map, messaging, reports, so a tap at position 2 selects reports.
	 */
	private String[] setDrawerItems() {
		List<String> options = new ArrayList<>();

		options.add(getString(R.string.drawer_option_map));

		if( hasTextMessaging )
			options.add(getString(R.string.drawer_option_messaging));

		if( hasAssetMonitoring ) 
			options.add(getString(R.string.drawer_option_asset_monitoring));

		if( hasAlertMonitor )
			options.add(getString(R.string.drawer_option_tds_monitors));

		if( hasEngineStatsReport )
			options.add(getString(R.string.drawer_option_reports));

		if( hasVideoViewer )
			options.add(getString(R.string.drawer_option_video));

		mMenuOptions = new String[ options.size() ];
		mMenuOptions = options.toArray( mMenuOptions );

		return mMenuOptions;
	}

	private void setUpActionDrawer() {
		// getTitle returns a CharSequence that is cast to String here and in setTitle; the title
		// at this moment becomes both the current title and the one shown while the drawer is
		// open.
		mTitle = (String) (mDrawerTitle = getTitle());

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// set a custom shadow that overlays the main content when the drawer opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// set up the drawer's list view with items and click listener
		mDrawerList.setAdapter(new ArrayAdapter<>(this,
				R.layout.drawer_list_item, setDrawerItems()));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// enable ActionBar app icon to behave as action to toggle nav drawer
		if( getActionBar() != null ) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);							
		}

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(
				this,                  /* host Activity */
				mDrawerLayout,         /* DrawerLayout object */
				R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
				R.string.drawer_open,  /* "open drawer" description for accessibility */
				R.string.drawer_close  /* "close drawer" description for accessibility */
				) {
			// Closing restores the screen title and opening shows the activity title; both rebuild
			// the options menu so its items can follow the drawer state.
			public void onDrawerClosed(View view) {
				setTitle(mTitle);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			public void onDrawerOpened(View drawerView) {
				setTitle(mDrawerTitle);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

	}		

	/**
	 * Maps a tapped row to its label; the position is valid because the adapter is always built
	 * from the current mMenuOptions array.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(mMenuOptions[position]);
		}
	}

	/**
	 * Starts the service only when it is not already running, so it keeps running after the
	 * activity unbinds, then binds on every resume. The log-off and quit menu items are what stop
	 * it.
	 */
	private void startAndBindService() {	
		Intent intent;
		intent = new Intent( context, RemoteDataSyncService.class );
		if(!RemoteDataSyncService.isRunning() ) {
			context.startService( intent );
		}
		doBindService();		
	}
	
	/**
	 * Reuses a map fragment registered under the MapFragment tag and only creates one, always a
	 * GMapFragment, when none exists. commitAllowingStateLoss lets this run from a broadcast even
	 * after state has been saved; the transaction is asynchronous, so callers that need the
	 * fragment at once must execute pending transactions.
	 */
	private void showMap() {
		MobileMapFragment mapFragment;
		FragmentTransaction ft;
		FragmentManager fragmentManager = getFragmentManager();

		mapFragment = (MobileMapFragment) getFragmentManager().findFragmentByTag( "MapFragment");

		if( mapFragment == null ) {
			mapFragment = new GMapFragment();

			Bundle b = new Bundle();

			// Capability flags go in as arguments, so a map created before the refresh broadcast
			// sees them as false.
			b.putParcelable( "validUser", validUser);
			b.putBoolean(getString(R.string.has_text_messaging), hasTextMessaging);
			b.putBoolean(getString(R.string.has_asset_history), hasAssetHistory);
			b.putBoolean(getString(R.string.has_asset_monitoring), hasAssetMonitoring);
			mapFragment.setArguments(b);

			ft = fragmentManager.beginTransaction();
			ft.replace(R.id.mapHolder, mapFragment,"MapFragment");
			ft.commitAllowingStateLoss();
		}

		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			invalidateOptionsMenu();
		}

	}

	/**
	 * Always builds a new fragment and replaces whatever fills fragmentHolder; the monitor groups
	 * start null and arrive later with a DATA_REFRESH broadcast.
	 */
	private void showAlertMonitors() {
		FragmentManager fragmentManager = getFragmentManager();

		TDSMonitorFragment tdsMonitorFragment = new TDSMonitorFragment();
		Bundle b = new Bundle();
		b.putParcelableArray("tdsMonitorGroups", null );
		b.putBoolean(getString(R.string.has_alert_log), hasAlertLog);
		tdsMonitorFragment.setArguments(b);

		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.fragmentHolder, tdsMonitorFragment, "TDSMonitorsFragment");
		ft.commit();

		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			invalidateOptionsMenu();      
		}
	}	
	
	/**
	 * Starts with no threads; they are filled in when the thread-history broadcast reaches
	 * MessagingFragment.
	 */
	private void showTextMessaging() {
		FragmentManager fragmentManager = getFragmentManager();
		MessagingFragment messagingFragment = new MessagingFragment();

		Bundle b = new Bundle();
		b.putParcelableArray("messageThreads", null );
		b.putParcelable("validUser", validUser);
		messagingFragment.setArguments(b);

		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.fragmentHolder, messagingFragment, "MessagingFragment");
		ft.commit();

		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Hands over the cached asset groups, which may still be null; the DATA_REFRESH branch later
	 * pushes assets and groups into this fragment.
	 */
	private void showReports() {
		FragmentManager fragmentManager;
		FragmentTransaction ft;

		fragmentManager = getFragmentManager();
		ReportFragment reportFragment = new ReportFragment();
		Bundle b = new Bundle();
		b.putParcelable("validUser", validUser);
		b.putParcelableArray("assetGroups", assetGroups);
		reportFragment.setArguments(b);
		ft = fragmentManager.beginTransaction();
		ft.replace(R.id.fragmentHolder, reportFragment, "ReportFragment");
		ft.commit();

		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Configures SimpleReportFragment with parallel resource arrays: twelve header texts and
	 * header cells, thirteen row cells, and rowHeaderMapping, which gives the header column for
	 * each row cell. Address and city/state share header 1, so for example row cell 4 (driver)
	 * maps to header 3 and row cell 12 (alerts) to header 11. The thirteen row cells match the
	 * thirteen data columns filled in the DATA_REFRESH branch.
	 */
	private void showMonitoring() {

		FragmentManager fragmentManager;
		FragmentTransaction ft;

		fragmentManager = getFragmentManager();

		SimpleReportFragment simpleReportFragment = new SimpleReportFragment();

		Bundle b = new Bundle();
		b.putIntArray("headerTextResourceIds", 
				new int[] {	R.string.asset_monitoring_asset_name_header, R.string.asset_monitoring_asset_address_header, R.string.asset_monitoring_asset_geoArea_header, R.string.asset_monitoring_asset_driver_header, 
				R.string.asset_monitoring_asset_status_header, R.string.asset_monitoring_asset_status_time_header, R.string.asset_monitoring_asset_last_report_header,
				R.string.asset_monitoring_asset_miles_header, R.string.asset_monitoring_asset_idle_time_header, R.string.asset_monitoring_asset_run_time_header,
				R.string.asset_monitoring_asset_stops_header, R.string.asset_monitoring_asset_alerts_header
		});
		b.putIntArray("headerCellResourceIds", 
				new int[] {	R.id.assetNameHeader, R.id.assetAddressHeader, R.id.assetGeoAreaHeader, R.id.assetDriverHeader, 
				R.id.assetStatusHeader, R.id.assetStatusTimeHeader, R.id.assetLastReportHeader,
				R.id.assetMilesHeader, R.id.assetIdleTimeHeader, R.id.assetRunTimeHeader,
				R.id.assetStopsTimeHeader, R.id.assetAlertsHeader
		});
		b.putIntArray("rowCellResourceIds", 
				new int[] {	R.id.assetName, R.id.assetAddress, R.id.assetCityAndState, R.id.assetGeoArea, R.id.assetDriver, 
				R.id.assetStatus, R.id.assetStatusTime, R.id.assetLastReport, R.id.assetMiles,
				R.id.assetIdleTime, R.id.assetRunTime, R.id.assetStops, R.id.assetAlerts
		});
		b.putIntArray("rowHeaderMapping", 
				new int[] {	0, 1, 1, 2, 
				3, 4, 5,
				6, 7, 8,
				9, 10, 11
		});
		b.putInt("rowLayoutResourceId", R.layout.asset_monitoring_row);
		b.putInt("reportLayoutResourceId", R.layout.asset_monitoring_fragment);
		b.putString("reportName", "Asset Monitoring");
		b.putParcelable("reportData", getAssetMonitoringReportData());

		simpleReportFragment.setArguments(b);
		ft = fragmentManager.beginTransaction();
		ft.replace(R.id.fragmentHolder, simpleReportFragment, "AssetMonitoringFragment2");
		// Allows state loss because selectItem, which calls this, can be reached from a broadcast.
		ft.commitAllowingStateLoss();

		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * new String[0][13] has no rows, so the table starts empty until the next DATA_REFRESH fills
	 * thirteen columns per asset.
	 */
	private ReportData getAssetMonitoringReportData() {
		return new ReportData(new String[0][13]);
	}
	
	private void showMessaging() {
		buildMessagingFragment(-1);
	}
	
	/**
	 * Opens the message dialog unless one is already showing under the asset_message tag. An
	 * offset of -1, as sent from the menu, preselects no asset; otherwise it is an index into
	 * assetNames. The asset arrays are passed as they are, possibly null.
	 */
	private void buildMessagingFragment(int offset) {
		AssetMessageFragment assetMessageFragment = (AssetMessageFragment) getFragmentManager().findFragmentByTag("asset_message");

		if( assetMessageFragment == null ) {
			FragmentTransaction ft;

			ft = getFragmentManager().beginTransaction();
			assetMessageFragment = new AssetMessageFragment();
			Bundle b = new Bundle();
			b.putLongArray( getString(R.string.asset_ids), assetIds );
			b.putStringArray( getString(R.string.asset_names), assetNames );
			b.putInt(getString(R.string.message_asset_offset), offset);
			assetMessageFragment.setArguments(b);
			assetMessageFragment.show( ft, "asset_message");		
		}
		
	}
	/**
	 * History settings open only while a map fragment exists, since buildHistoryFragment reads the
	 * map's history state.
	 */
	private void showHistory() {
		MobileMapFragment mapFragment = (MobileMapFragment) getFragmentManager().findFragmentByTag("MapFragment");
		if( mapFragment != null ) {
			buildHistoryFragment();
		}
	}

	/**
	 * Passes the user's current filters; the dialog answers through applyAssetFilters or
	 * resetAssetFilters.
	 */
	private void showAssetFilters() { 
		AssetFiltersFragment assetFiltersFragment = (AssetFiltersFragment) getFragmentManager().findFragmentByTag("asset_filters");

		if( assetFiltersFragment == null ) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			assetFiltersFragment = new AssetFiltersFragment();
			Bundle b = new Bundle();
			b.putParcelable("assetFilters", validUser.getAssetFilters() );
			assetFiltersFragment.setArguments(b);
			assetFiltersFragment.show( ft, "asset_filters");
		}
	}

	/**
	 * Needs the map fragment to exist. When the map is not already showing history, the offset
	 * goes back to -1 and date, time and minutes are reset to defaults (AssetHistoryData values in
	 * the user's zone, and 60 minutes); when it is, earlier choices are kept and only null ones
	 * are filled. Follow is passed through unchanged.
	 */
	private void buildHistoryFragment() {
		AssetHistoryFragment assetHistoryFragment = (AssetHistoryFragment) getFragmentManager().findFragmentByTag("asset_history");

		if( assetHistoryFragment == null ) {
			MobileMapFragment mapFragment;
			FragmentTransaction ft;

			mapFragment = (MobileMapFragment) getFragmentManager().findFragmentByTag("MapFragment");

			ft = getFragmentManager().beginTransaction();
			assetHistoryFragment = new AssetHistoryFragment();
			Bundle b = new Bundle();
			b.putLongArray( getString(R.string.asset_ids), assetIds );
			b.putStringArray( getString(R.string.asset_names), assetNames );
			if( !mapFragment.isShowingHistory() ) {
				historyAssetOffset = -1;
			}
			b.putInt( getString(R.string.history_asset_offset), historyAssetOffset );
			if( !mapFragment.isShowingHistory() || historyDate == null ) {
				historyDate = AssetHistoryData.getDefaultDate(validUser.getTimezoneId());
			}
			b.putString( getString(R.string.history_date), historyDate );
			if( !mapFragment.isShowingHistory() || historyTime == null  ) {
				historyTime = AssetHistoryData.getDefaultTime(validUser.getTimezoneId());
			}
			b.putString( getString(R.string.history_time), historyTime );
			if( !mapFragment.isShowingHistory() || historyMinutes == null ) {
				historyMinutes = "60";
			}
			b.putString( getString(R.string.history_minutes), historyMinutes );
			b.putBoolean( getString(R.string.history_follow), historyFollow);
			assetHistoryFragment.setArguments(b);
			assetHistoryFragment.show( ft, "asset_history");		
		}
	}

	/**
	 * Chooses the search dialog from what the map shows: both assets and areas open the type
	 * chooser, assets only go straight to asset search, areas only to area search, and a map
	 * showing neither does nothing.
	 */
	private void searchMap() {
		MobileMapFragment mapFragment = (MobileMapFragment) getFragmentManager().findFragmentByTag("MapFragment");

		if( mapFragment != null ) {
			if( mapFragment.hasBothAssetsAndGeoareas() ) {			
				FragmentManager fragmentManager = getFragmentManager();
				SearchTypeDialogFragment fragment = new SearchTypeDialogFragment();
				fragment.show( fragmentManager, "search_types");	        	
			}
			else if( mapFragment.hasAssetsDisplayed() ) {
				selectAssetToFind( mapFragment.getAssetNames() );
			}
			else if( mapFragment.hasGeoAreasDisplayed() ) {
				selectGeoAreaToFind( mapFragment.getGeoAreaNames() );
			}        			
		}			
	}

	/**
	 * The index the dialog returns refers to this names array, which came from the map, so
	 * onAssetSelectedFromSearch passes it back to the map unchanged.
	 */
	private void selectAssetToFind(String[] assetNames) {
		FragmentManager fragmentManager = getFragmentManager();
		AssetSearchDialogFragment fragment = AssetSearchDialogFragment.newInstance(assetNames);
		fragment.show(fragmentManager, "asset_search");		
	}

	private void selectGeoAreaToFind(String[] geoAreaNames) {
		FragmentManager fragmentManager = getFragmentManager();
		GeoAreaSearchDialogFragment fragment = GeoAreaSearchDialogFragment.newInstance(geoAreaNames);
		fragment.show(fragmentManager, "geoarea_search");		
	}


	private void zoomMapToHome( ) {
		MobileMapFragment mapFragment = (MobileMapFragment)getFragmentManager().findFragmentByTag("MapFragment");
		if( mapFragment != null ) {
			mapFragment.zoomToHome();
		}	        	
	}

	/**
	 * The drawer toggle gets first refusal so a tap on the app icon opens the drawer. History
	 * needs the map screen and both asset arrays, which are null between a filter or group change
	 * and the next DATA_REFRESH; the history, home and search items do nothing off the map screen
	 * yet still report the event as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if( mDrawerToggle != null ) {
			if (mDrawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		}
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.filter_menu:
			showAssetFilters();
			return true;        	
		case R.id.history_menu:
			if( currentDrawerSelection.equals(getString(R.string.drawer_option_map)) && assetIds != null && assetNames != null ) {
				showHistory();
			}
			return true;
		case R.id.home_menu:
			if( currentDrawerSelection.equals(getString(R.string.drawer_option_map)))
				zoomMapToHome();
			return true;
		case R.id.mail_refresh:
			manualRefresh();
			return true;
		case R.id.message_menu:
			showMessaging();
			return true;
		case R.id.search_menu:
			if( currentDrawerSelection.equals(getString(R.string.drawer_option_map))) {
				searchMap();        			
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onAssetSelectedFromSearch(int selection) {
		MobileMapFragment mapFragment = (MobileMapFragment) getFragmentManager().findFragmentByTag("MapFragment");
		if( mapFragment != null ) {
			mapFragment.zoomToAsset(selection);
		}
	}

	@Override
	public void onGeoAreaSelectedFromSearch(int selection) {
		MobileMapFragment mapFragment = (MobileMapFragment) getFragmentManager().findFragmentByTag("MapFragment");
		if( mapFragment != null ) {
			mapFragment.zoomToGeoArea(selection);
		}
		
	}

	/**
	 * Assets are always refreshed; alert monitors only when that screen is selected.
	 */
	private void manualRefresh() {
		refreshVehicles();
		if( currentDrawerSelection.equals(getString(R.string.drawer_option_tds_monitors)) ) {
			refreshAlertMonitors();
		}
	}	

	/**
	 * Does nothing until the service is bound and a user exists. runOnUiThread runs the send at
	 * once when already on the main thread and posts it otherwise.
	 */
	private void refreshVehicles() {
		if( mIsBound && validUser != null && this.mBoundService != null ) {
			this.runOnUiThread( new Runnable() {
				public void run() {
					// Force a complete refresh
					Message msg = new Message();
					msg.what = 3;
					try {
						mBoundService.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
		}		
	}

	/**
	 * Same guards and thread handling as refreshVehicles, sending code 4 instead of 3.
	 */
	private void refreshAlertMonitors() {
		if( mIsBound && validUser != null && this.mBoundService != null ) {
			this.runOnUiThread( new Runnable() {
				public void run() {
					// Force a refresh of the TDS monitors
					Message msg = new Message();
					msg.what = 4;
					try {
						mBoundService.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
		}		
	}

	/**
	 * Puts a progress view in the refresh item's place, or removes it, and mirrors that with the
	 * main loading indicator; within this class it is only called with false, when a background
	 * refresh completes.
	 */
	private void setRefreshing( boolean visible ) {
		if( this.refreshMenuItem != null ) {
			if( visible == true ) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				refreshMenuItem.setActionView(inflater.inflate(R.layout.actionbar_refresh_progress, null));
			}
			else {
				refreshMenuItem.setActionView(null);	
			}
		}
		if( visible )
			showMainLoadingIndicator();
		else
			hideMainRefreshingIndicator();
	}

	/**
	 * Every resume starts and binds the service and registers the one receiver once per service
	 * action; a single unregisterReceiver in onPause removes all of those filters.
	 * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Actions with no branch in
	 * onReceive are received and ignored.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		startAndBindService();

		if( validUserUpdateReceiver == null)
			validUserUpdateReceiver = new ValidUserUpdateReceiver();

		IntentFilter filter = new IntentFilter(
				"dorlaren.mobile.tds.backend.services.VALID_USER_DATA_REFRESH_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.VALID_USER_DATA_ERROR_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.VALID_USER_DATA_REFRESH_CHANGE_COMPANY_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.COMPLETE_REFRESH_IN_PROGRESS_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.COMPLETE_REFRESH_COMPLETED_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.ASSET_HISTORY_LOAD_COMPLETED_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.ASSET_HISTORY_LOAD_ERROR_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.ASSET_DATA_UPDATED_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.BACKGROUND_REFRESH_IN_PROGRESS_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.BACKGROUND_REFRESH_COMPLETED_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.ASSET_GROUP_LOAD_ERROR_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.DATA_REFRESH_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.GEO_AREA_DATA_REFRESH_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.MESSAGE_SENT_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.MESSAGE_SENT_ERROR_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.MESSAGE_THREAD_HISTORY_LOAD_COMPLETED_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.MESSAGE_THREAD_HISTORY_LOAD_ERROR_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.CAPABILITY_LOAD_COMPLETE_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.CAPABILITY_LOAD_ERROR_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.ALERT_LOAD_COMPLETE_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.ALERT_LOAD_ERROR_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.ALERT_SAVE_COMPLETE_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.ALERT_SAVE_ERROR_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.ASSET_VIDEO_AVAILABILITY_LOAD_COMPLETE_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.ASSET_VIDEO_AVAILABILITY_LOAD_ERROR_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.ASSET_VIDEO_AVAILABILITY_FOR_DATE_LOAD_COMPLETE_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter( "dorlaren.mobile.tds.backend.services.ASSET_VIDEO_AVAILABILITY_FOR_DATE_LOAD_ERROR_INTENT" );
		ContextCompat.registerReceiver(this, validUserUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		// On the first resume the connection is not up yet, so nothing is sent here and
		// onServiceConnected hands the user over instead. On later resumes code 8 carries the user
		// back to the service.
		if( mIsBound && validUser != null && this.mBoundService != null ) {
			// Restart refreshing
			Message msg = new Message();
			msg.what = 8;
			msg.getData().putParcelable("validUser", validUser);
			try {
				mBoundService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}			
	}

	/**
	 * Saves zoom and center only when a user id is stored and the map has initialized, so a map
	 * that never loaded writes nothing. Center coordinates are stored as the map's E6 integer
	 * values. The receiver is unregistered before refreshing stops, and super.onPause runs last.
	 */
	@Override
	protected void onPause() {

		MobileMapFragment mapFragment = (MobileMapFragment) getFragmentManager().findFragmentByTag("MapFragment");
		if( mapFragment != null ) {
			SharedPreferences globalPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			if( globalPreferences.getString(getString(R.string.prefs_userid), null ) != null 
					&& mapFragment.hasInitializedMap() ) {
				// Save map zoom and center data
				SharedPreferences.Editor editor;
				editor = globalPreferences.edit();
				editor.putInt(getString(R.string.prefs_zoom_level), mapFragment.getZoomLevel());
				EarthPoint centerPoint = mapFragment.getMapCenter();
				if( centerPoint != null) {
					editor.putInt(getString(R.string.prefs_center_lat), centerPoint.getLatitudeE6());
					editor.putInt(getString(R.string.prefs_center_lon), centerPoint.getLongitudeE6());
				}
				editor.apply();
			}
		}

		if( validUserUpdateReceiver != null )
			unregisterReceiver(validUserUpdateReceiver);

		if( mIsBound &&  this.mBoundService != null ) {
			// Stop refreshing
			Message msg = new Message();
			msg.what = 7;
			try {
				mBoundService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		super.onPause();
	}

	/**
	 * Pairs with onCreate: removes the preference listener and unbinds the service; the service
	 * itself is only stopped by log-off or quit.
	 */
	@Override
	protected void onDestroy() {
		SharedPreferences globalPreferences;
		globalPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		globalPreferences.unregisterOnSharedPreferenceChangeListener(this);
		doUnbindService();
		super.onDestroy();
	}

	/**
	 * Inflates one menu per drawer selection, with a separate variant below ICE_CREAM_SANDWICH;
	 * the video selection inflates none. The items are then captured, null when absent, and given
	 * the visibility the capability flags allow.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int apiLevel = android.os.Build.VERSION.SDK_INT;

		MenuInflater inflater = getMenuInflater();

		if( currentDrawerSelection.equals(getString(R.string.drawer_option_map))) {
			if( apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
				inflater.inflate(R.menu.map_menu_preicecream,menu);
			}
			else {
				inflater.inflate(R.menu.map_menu,menu);
			}
			if( hasTextMessaging )  {
				MenuItem messageMenu = menu.findItem(R.id.message_menu);
				messageMenu.setVisible(true);
			}

			if( hasAssetHistory ) {
				MenuItem historyMenu = menu.findItem(R.id.history_menu);
				historyMenu.setVisible(true);
			}
		}
		else if( currentDrawerSelection.equals(getString(R.string.drawer_option_asset_monitoring))) {
			if( apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {	
				inflater.inflate(R.menu.monitoring_menu_preicecream,menu);
			}
			else {
				inflater.inflate(R.menu.monitoring_menu,menu);
			}
		}
		else if( currentDrawerSelection.equals(getString(R.string.drawer_option_tds_monitors))) {
			if( apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
				inflater.inflate(R.menu.tds_monitors_menu_preicecream,menu);
			}	     
			else {
				inflater.inflate(R.menu.tds_monitors_menu,menu);
			}
		}
		else if( currentDrawerSelection.equals(getString(R.string.drawer_option_reports))) {
			if( apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
				inflater.inflate(R.menu.reports_menu_preicecream,menu);
			}	     
			else {
				inflater.inflate(R.menu.reports_menu,menu);
			}
		}
		else if( currentDrawerSelection.equals(getString(R.string.drawer_option_messaging))) {
			if( apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
				inflater.inflate(R.menu.messaging_menu_preicecream,menu);
			}	     
			else {
				inflater.inflate(R.menu.messaging_menu,menu);
			}
		}
		
		refreshMenuItem = menu.findItem(R.id.mail_refresh);
		messageMenuItem = menu.findItem(R.id.message_menu);
		messagingMenuItem = menu.findItem(R.id.messaging);
		historyMenuItem = menu.findItem(R.id.history_menu);
		filterMenuItem = menu.findItem(R.id.filter_menu);
		resetMenuItemVisibility();

		return true;
	}

	/**
	 * Also called when capabilities arrive, so visible items follow the flags without rebuilding
	 * the menu. The filter item follows hasAssetMonitoring.
	 */
	private void resetMenuItemVisibility() {
		if( messageMenuItem != null ) {
			messageMenuItem.setVisible(hasTextMessaging);			
		}

		if( messagingMenuItem != null ) {
			messagingMenuItem.setVisible(hasTextMessaging);			
		}

		if( historyMenuItem != null ) {
			historyMenuItem.setVisible(hasAssetHistory);
		}
		
		if( filterMenuItem != null ) {
			filterMenuItem.setVisible(hasAssetMonitoring);
		}

	}
	
	/**
	 * Log-off stops the service, clears every preference so the next onCreate starts sign-in, and
	 * drops the stored user; quit only stops the service and keeps preferences. Screen items reuse
	 * selectItem, and settings receives the user and the cached groups.
	 */
	@Override 
	public boolean onMenuItemSelected(int featureID, MenuItem item) {
		Intent i;

		switch (item.getItemId()) {
		case (R.id.log_off):
			this.stopService(new Intent(this, RemoteDataSyncService.class));
			SharedPreferences globalPreferences = PreferenceManager.getDefaultSharedPreferences(context);

			// Clear all preferences
			SharedPreferences.Editor editor = globalPreferences.edit();
			editor.clear();
			editor.apply();

			// Clear all in memory data
			MyApp.getDB().clearValidUser();

			finish();
			return true;
		case (R.id.map) :
			selectItem( getString(R.string.drawer_option_map) );
			return true;
		case (R.id.asset_monitoring) :
			selectItem( getString(R.string.drawer_option_asset_monitoring) );	   
			return true;
		case (R.id.messaging) :
			selectItem( getString(R.string.drawer_option_messaging) );
			return true;
		case (R.id.tds_monitors) :
			selectItem( getString(R.string.drawer_option_tds_monitors) );	   
			return true;
		case (R.id.quit):
			this.stopService(new Intent(this, RemoteDataSyncService.class));
			finish();
			return true;	    	
		case (R.id.reports):
			selectItem( getString(R.string.drawer_option_reports) );
			return true;
		case (R.id.settings):
			i = new Intent( this, SettingsActivity.class );
			i.putExtra("validUser", validUser);
			i.putExtra("assetGroups", assetGroups);
			startActivityForResult(i, SETTINGS_UPDATE );
			return true;	    	
		}

		return super.onMenuItemSelected(featureID,item);    
	}

	/**
	 * Handles the two request codes this activity acts on; results for any other code are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult( requestCode, resultCode, data);

		SharedPreferences globalPreferences;
		SharedPreferences.Editor editor;

		switch(requestCode) {
		case ACTIVITY_AUTHENTICATE:       
			if(resultCode == Activity.RESULT_OK){
				// The signed-in user is stored in the app database and in preferences, including
				// the home view bounds as E6 integers, so a later cold start takes the preferences
				// branch of onCreate. The map is then selected and the service restarted with this
				// user.
				validUser = data.getParcelableExtra("validUser");

				MyApp.getDB().saveValidUser(validUser);

				// Save the valid user as preferences
				globalPreferences = PreferenceManager.getDefaultSharedPreferences(context);

				editor =  globalPreferences.edit();
				editor.putString(getString(R.string.prefs_userid), validUser.getUserId());
				editor.putString(getString(R.string.prefs_password), validUser.getPassword());
				editor.putString(getString(R.string.prefs_company_location_name), validUser.getCompanyLocationName());
				editor.putLong(getString(R.string.prefs_company_location_id), validUser.getCompanyLocationId());
				editor.putLong(getString(R.string.prefs_asset_group_id), validUser.getAssetGroupId());
				editor.putString(getString(R.string.prefs_asset_group),validUser.getAssetGroupName());
				editor.putString(getString(R.string.prefs_time_zone_id), validUser.getTimezoneId());
				editor.putInt( getString(R.string.prefs_max_latitude), validUser.getHomeViewModel().getMaxLatE6() );
				editor.putInt( getString(R.string.prefs_max_longitude), validUser.getHomeViewModel().getMaxLonE6() );
				editor.putInt( getString(R.string.prefs_min_latitude), validUser.getHomeViewModel().getMinLatE6() );
				editor.putInt( getString(R.string.prefs_min_longitude), validUser.getHomeViewModel().getMinLonE6() );
				editor.putLong(getString(R.string.prefs_max_comm_milliseconds), maxCommMilliseconds);
				editor.apply();

				selectItem( getString(R.string.drawer_option_map) );

				// Restart refreshing
				Message msg = new Message();
				msg.what = 8;
				msg.getData().putParcelable("validUser", validUser);
				try {
					mBoundService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}		    	
				// The sign-in's user and capabilities reached SigninActivity only: apply them as
				// their broadcast would have been.
				validUserUpdateReceiver.onReceive(this, data.setAction(RemoteDataSyncService.VALID_USER_DATA_REFRESH_INTENT));
			} else {  
				// Sign in was not valid or failed
				Intent intent = new Intent( this, FinActivity.class);
				// A failed or cancelled sign-in leaves through FinActivity with
				// FLAG_ACTIVITY_CLEAR_TOP, and this activity finishes.
				intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity( intent );
				finish();		    	
			}
			break;
		case ACTIVITY_PASSWORD_EXPIRED:
			if(resultCode == Activity.RESULT_OK){
				// The password was reset: keep the new one and sign in with it. Until the sign-in's
				// broadcast brings the whole user, none is held, so onResume restarts nothing.
				ValidUser resetUser = data.getParcelableExtra("validUser");
				validUser = null;
				// Only the password preference changes here; code 5 carries the reset user to the
				// service.
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putString(getString(R.string.prefs_password), resetUser.getPassword()).apply();
				Message msg = new Message();
				msg.what = 5;
				msg.getData().putParcelable("validUser", resetUser);
				try {
					mBoundService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * Routes each service broadcast by its action. It runs on the main thread, so fragment
	 * transactions and view changes here are direct, while history load results and their errors
	 * go through the handler.
	 */
	private class ValidUserUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Removes the loading views first. A missing errorCode counts as 57, which shows the
			// server failure dialog.
			if( intent.getAction().equals("dorlaren.mobile.tds.backend.services.VALID_USER_DATA_ERROR_INTENT" )) {
				ViewGroup v = (ViewGroup) findViewById( R.id.loadingHolder );
				if( v != null ) {
					v.removeAllViews();
				}
				int errorCode = intent.getIntExtra("errorCode", 57 );
				ValidUser validUser = intent.getParcelableExtra("validUser");

				switch(errorCode) {
				// Error 58 throws on the main thread, ending the app with an uncaught exception.
				case 58: // Fatal exception
					throw new RuntimeException("FatalException encountered");
				// Error 55 also clears all preferences, so the next launch starts at sign-in.
				case 55: // Authorization exception
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					AuthenticationFailureFragment fragment = new AuthenticationFailureFragment();
					fragment.show(ft, "authenticationFailureFragment");

					clearSavedPreferences();

					break;
				// The expired user goes to PasswordExpiredActivity; its result returns through the
				// ACTIVITY_PASSWORD_EXPIRED case.
				case 54: // Password expired
					Intent passwordExpiredIntent = new Intent( getApplicationContext(), PasswordExpiredActivity.class);
					passwordExpiredIntent.putExtra("validUser", validUser);
					startActivityForResult(passwordExpiredIntent,ACTIVITY_PASSWORD_EXPIRED);
					break;
				case 56: // Connection exception
					ft = getFragmentManager().beginTransaction();
					NoNetworkConnectionFragment noNetworkFragment = new NoNetworkConnectionFragment();
					noNetworkFragment.show(ft, "noNetworkConnectionFragment");		    			 		  	
					break;
				// serviceFunction 1 makes the dialog's Try again send message code 1 with this
				// bundle, the same code onServiceConnected uses to hand over the user.
				case 57: // Remote exception
					ft = getFragmentManager().beginTransaction();
					ServerConnectionFailureDialogFragment failureDialogFragment = new ServerConnectionFailureDialogFragment();
					Bundle b = new Bundle();
					b.putParcelable( "validUser", validUser);
					b.putInt("serviceFunction", 1 );
					failureDialogFragment.setArguments(b);
					failureDialogFragment.show(ft, "serverConnectionFailureFragment");	
					break;
				}			    		 
			}
			else if( intent.getAction().equals("dorlaren.mobile.tds.backend.services.VALID_USER_DATA_REFRESH_INTENT")) {
				// Cached asset arrays and groups belong to one company location, so they are
				// dropped when there is no current user, it has no company id, or the ids differ.
				// Example: a current id of 12 and an incoming 15 clears them; 12 and 12 keeps
				// them.
				ValidUser validUser = intent.getParcelableExtra("validUser");

				if( MapActivity.this.validUser == null ||
						MapActivity.this.validUser.getCompanyLocationId() == null ||
						!MapActivity.this.validUser.getCompanyLocationId().equals(validUser.getCompanyLocationId()) ) {
					assetIds = null;
					assetNames = null;		    		 				
					assetGroups = null;
				}

				MapActivity.this.validUser = validUser;

				// Turn on and off features user has access to
				Parcelable[] parcelableCapabilityModels = intent.getParcelableArrayExtra("capabilityModels");
				// Capabilities are only read when the broadcast carries them; without them the
				// flags, drawer and menu stay as they were, but the data request below still runs.
				if( parcelableCapabilityModels != null ) {
					CapabilityModel[] models = Arrays.copyOf(parcelableCapabilityModels, parcelableCapabilityModels.length, CapabilityModel[].class);

					for( CapabilityModel model : models ) {
						if( model.capability.equals("_TextMessaging") && model.hasCapability )
							hasTextMessaging = true;
						if( model.capability.equals("_AlertLog") && model.hasCapability )
							hasAlertLog = true;
						if( model.capability.equals("_VideoViewer") && model.hasCapability )
							hasVideoViewer = true;
						if( model.capability.equals("_TdsMonitors") && model.hasCapability )
							hasAlertMonitor = true;
						if( model.capability.equals("_AssetMonitoring") && model.hasCapability )
							hasAssetMonitoring = true;
						if( model.capability.equals("_AssetHistoryReport") && model.hasCapability )
							hasAssetHistory = true;
						if( model.capability.equals("_EngineStatsReport") && model.hasCapability ) 
							hasEngineStatsReport = true;
					}

					if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						// Rebuilds the drawer from the new flags; setDrawerItems also replaces
						// mMenuOptions, keeping click positions in step with the rows.
						mDrawerList.setAdapter(new ArrayAdapter<>(getApplicationContext(),
								R.layout.drawer_list_item, setDrawerItems()));
					}

					resetMenuItemVisibility();

					FragmentManager fragmentManager = getFragmentManager();
					MobileMapFragment mapFragment = (MobileMapFragment) fragmentManager.findFragmentByTag( "MapFragment");
					// With no map yet, the map is created first in both cases. If another screen
					// was selected, pending transactions are executed so that selectItem finds the
					// map fragment and can move it behind the chosen screen; otherwise the map
					// screen is recorded with the tracker here, since selectItem is not called.
					if( mapFragment == null ) {
						if( !currentDrawerSelection.equals(getString(R.string.drawer_option_map)) ) {
							showMap();
							fragmentManager.executePendingTransactions();
							selectItem( currentDrawerSelection );
						}
						else {
							trackerScreenHit(getString(R.string.drawer_option_map));
							showMap();
						}
					}
					
					// Set the hasAlertLog flag in the TDSMonitorFragment properly
					TDSMonitorFragment tdsMonitorFragment = (TDSMonitorFragment) fragmentManager.findFragmentByTag( "TDSMonitorsFragment" );
					// hasAlertLog may have just turned on, so an already open monitors screen is
					// updated directly.
					if( tdsMonitorFragment != null ) {
						tdsMonitorFragment.setHasAlertLog(hasAlertLog);
					}
				}

				// Runs for every refresh broadcast: passes the new user to the map, asks the
				// service for data and forces a refresh.
				updateAndRequestData();
				
				// Point the service at the data for the current selection
				setFocusDataInRemoteServiceForDrawerSelection( currentDrawerSelection );

			}
			else if( intent.getAction().equals("dorlaren.mobile.tds.backend.services.COMPLETE_REFRESH_IN_PROGRESS_INTENT")) {
				showMainLoadingIndicator();
			}			
			else if( intent.getAction().equals("dorlaren.mobile.tds.backend.services.COMPLETE_REFRESH_COMPLETED_INTENT")) {
				hideMainRefreshingIndicator();
			}
			else if( intent.getAction().equals("dorlaren.mobile.tds.backend.services.ASSET_HISTORY_LOAD_COMPLETED_INTENT")) {
				// Empty or missing history goes to the no-history dialog through the handler. With
				// data and restart false, any existing controller is released and nulled so the
				// handler builds a new one; with restart true the running controller is kept.
				hideMainRefreshingIndicator();
				List assetHistory = intent.getParcelableArrayListExtra("assetHistory");
				boolean showAll = intent.getBooleanExtra("showAll", false);
				boolean restart = intent.getBooleanExtra("restart", false);

				FragmentManager fragmentManager = getFragmentManager();
				if( assetHistory != null && assetHistory.size() > 0 ) {

					MobileMapFragment mapFragment = (MobileMapFragment)fragmentManager.findFragmentByTag("MapFragment");

					if( mapFragment != null ) {
						mapFragment.showAssetHistory(assetHistory, showAll, restart);
						if( !restart ) {
							if( mcontroller != null ) {
								mcontroller.release();
								mcontroller = null;
							}
						}			    				
					}
					handler.sendEmptyMessage(ASSET_HISTORY_LOADER_RESULT_WITH_DATA);
				} 
				else {			       			
					handler.sendEmptyMessage(ASSET_HISTORY_LOADER_RESULT_WITHOUT_DATA);
				}
			}
			else if( intent.getAction().equals("dorlaren.mobile.tds.backend.services.ASSET_HISTORY_LOAD_ERROR_INTENT")) {
				// A missing errorCode counts as 97, which like any unlisted code throws. Codes 98
				// and 99 open their dialogs through the handler; 96 forwards the broadcast's
				// extras with serviceFunction 11, so Try again resends the history request and
				// Cancel clears the history settings.
				int errorCode = intent.getIntExtra("errorCode", 97 );

				switch(errorCode) {
				case 98: // Network error
				case 99: // Authentication error
					handler.sendEmptyMessage(errorCode);
					break;
				case 96: // Remote exception
					Message msg = new Message();
					msg.what = errorCode;
					Bundle b = intent.getExtras();
					b.putInt("serviceFunction", 11 );
					msg.setData(b);
					handler.sendMessage(msg);
					break;
				default:
					throw new RuntimeException("Fatal Exception");
				}
			}
			else if( intent.getAction().equals("dorlaren.mobile.tds.backend.services.GEO_AREA_DATA_REFRESH_INTENT")) {
				// Geo areas are read from MyApp rather than from the intent, and copied into a
				// typed array before reaching the map.
				GeoArea[] localGeoareas = MyApp.getGeoareas();
				MobileMapFragment mapFragment;
				if( localGeoareas != null ) {
					GeoArea[] geoareas = Arrays.copyOf(localGeoareas, localGeoareas.length, GeoArea[].class);
					mapFragment = (MobileMapFragment)getFragmentManager().findFragmentByTag("MapFragment");
					if( mapFragment != null ) {
						mapFragment.refreshGeoAreas(geoareas);
					}					    			
				}
			}
			else if( intent.getAction().equals("dorlaren.mobile.tds.backend.services.DATA_REFRESH_INTENT")) {
				MobileMapFragment mapFragment;

				// assetIds and assetNames are rebuilt from the asset array in the same order,
				// names taken from the displayable form, so index i refers to the same asset in
				// both. A missing map is created here instead of refreshed.
				Parcelable[] parcelableAssets = intent.getParcelableArrayExtra("assets");
				if( parcelableAssets != null ) {
					Asset[] assets = Arrays.copyOf(parcelableAssets, parcelableAssets.length, Asset[].class);
					DisplayableAsset[] displayableAssets = createDisplayableAssetsFrom(assets);

					assetIds = new long[ assets.length ];
					assetNames = new String[ assets.length ];
					for( int i = 0; i < assets.length; i++ ) {
						assetIds[i] = assets[i].getAssetId();
						assetNames[i] = displayableAssets[i].getName();
					}

					mapFragment = (MobileMapFragment)getFragmentManager().findFragmentByTag("MapFragment");
					if( mapFragment != null ) {
						mapFragment.refreshVehicles(assets, displayableAssets);
					}
					else {
						showMap();			    				
					}

					// Only the visible screen gets the new rows. For asset monitoring each asset
					// becomes one thirteen-column row in the header order set up in
					// showMonitoring; for example column 4 is the signed-in driver and column 12
					// the formatted alert count.
					if( currentDrawerSelection.equals(getString(R.string.drawer_option_asset_monitoring)) ) {
						SimpleReportFragment simpleReportFrag = (SimpleReportFragment) getFragmentManager().findFragmentByTag( "AssetMonitoringFragment2");
						if( simpleReportFrag != null ) {
							ReportData reportData;
							
							if( assets == null ) {
								reportData = new ReportData(new String[0][13]);
							}
							else {
								String[][] data = new String[assets.length][13];
								reportData = new ReportData( data );
								
								for( int i = 0; i < assets.length; i++ ) {	
									data[i][0]= displayableAssets[i].getName();	
									data[i][1]= displayableAssets[i].getAddress1();
									data[i][2]= displayableAssets[i].getAddress2();
									data[i][3]= displayableAssets[i].getGeoAreaName();
									data[i][4]= assets[i].getSignedInDriverName();		
									data[i][5]= displayableAssets[i].getCurrentStatus();
									data[i][6]= displayableAssets[i].getCurrentStatusSecondsFormatted();
									data[i][7]= displayableAssets[i].getLastReportFormatted();
									data[i][8]= displayableAssets[i].getDailySummaryDistanceTraveled();
									data[i][9]= displayableAssets[i].getDailySummaryIdlingSecondsFormatted();
									data[i][10]= displayableAssets[i].getDailySummaryTravelingSecondsFormatted();
									data[i][11]= displayableAssets[i].getDailySummaryStops();
									data[i][12]= displayableAssets[i].getDailySummaryAlertCountFormatted();
								}
								
							}
							simpleReportFrag.simpleReportDataRefresh(reportData, false);
						}
					}
					else if( currentDrawerSelection.equals(getString(R.string.drawer_option_reports)) ) {
						ReportFragment reportFragment = (ReportFragment) getFragmentManager().findFragmentByTag( "ReportFragment");
						if( reportFragment != null ) {
							reportFragment.setAssets(assets);
						}
					}
				}

				// Set the TDS Monitors too
				Parcelable[] parcelableTdsMonitorGroups = intent.getParcelableArrayExtra("tdsMonitorGroups");	       			
				// Monitor groups and asset groups travel in the same broadcast and are applied
				// independently whenever present; asset groups are also cached for reports,
				// settings and saved state.
				if( parcelableTdsMonitorGroups != null ) {
					TDSMonitorGroup[] tdsMonitorGroups = Arrays.copyOf(parcelableTdsMonitorGroups, parcelableTdsMonitorGroups.length, TDSMonitorGroup[].class);

					TDSMonitorFragment tdsMonitorFragment = (TDSMonitorFragment) getFragmentManager().findFragmentByTag( "TDSMonitorsFragment" );

					if( tdsMonitorFragment != null ) {
						tdsMonitorFragment.assetMonitoringDataRefreshed(tdsMonitorGroups);
					}
				}

				// And the Asset Groups
				Parcelable[] parcelableAssetGroups = intent.getParcelableArrayExtra("assetGroups");
				if( parcelableAssetGroups != null ) {
					assetGroups = Arrays.copyOf(parcelableAssetGroups, parcelableAssetGroups.length, AssetGroup[].class);
					ReportFragment reportFragment = (ReportFragment)getFragmentManager().findFragmentByTag( "ReportFragment" );
					if( reportFragment != null ) {
						reportFragment.setAssetGroups( assetGroups );
					}	        			
				}
			}
			else if( intent.getAction().equals("dorlaren.mobile.tds.backend.services.BACKGROUND_REFRESH_COMPLETED_INTENT" )) {
				// Clears the refresh indicators on the main thread.
				runOnUiThread( new Runnable() {
					public void run() {
						setRefreshing(false);
					}
				});
			}
			else if( intent.getAction().equals("dorlaren.mobile.tds.backend.services.MESSAGE_SENT_INTENT") ) {
				// Request the message threads again
				Message msg = new Message();
				// A sent message triggers a reload of the threads with code 16, whose completion
				// broadcast updates MessagingFragment.
				msg.what = 16;
				try {
					mBoundService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				hideMainRefreshingIndicator();	
			}
			else if( intent.getAction().equals("dorlaren.mobile.tds.backend.services.MESSAGE_SENT_ERROR_INTENT") ) {
				hideMainRefreshingIndicator();			
			}
			else if( intent.getAction().equals("dorlaren.mobile.tds.backend.services.MESSAGE_THREAD_HISTORY_LOAD_COMPLETED_INTENT") ) {
				Parcelable[] parcelableMessageThreads = intent.getParcelableArrayExtra("messageThreads");       			
				if( parcelableMessageThreads != null ) {
					MessageThread[] messageThreads = Arrays.copyOf(parcelableMessageThreads, parcelableMessageThreads.length, MessageThread[].class);

					MessagingFragment messagingFragment = (MessagingFragment)getFragmentManager().findFragmentByTag( "MessagingFragment" );
					if( messagingFragment != null ) {
						messagingFragment.messageThreadsRefreshed(messageThreads);
					}
				}						   		  
				hideMainRefreshingIndicator();			     	
			}
			else if( intent.getAction().equals("dorlaren.mobile.tds.backend.services.MESSAGE_THREAD_HISTORY_LOAD_ERROR_INTENT") ) {
				hideMainRefreshingIndicator();			
			}
			else if( intent.getAction().equals( "dorlaren.mobile.tds.backend.services.CAPABILITY_LOAD_ERROR_INTENT" ) ) {
				// Ignore this error
			}
			else if( intent.getAction().equals( "dorlaren.mobile.tds.backend.services.ALERT_LOAD_COMPLETE_INTENT" ) ) {
				hideMainRefreshingIndicator();
				// A loaded alert opens the edit dialog; a saved one triggers a monitor refresh so
				// the list picks up the change.
				Alert alert = intent.getParcelableExtra("alert");
				showAlertEdit(alert);
			}
			else if( intent.getAction().equals( "dorlaren.mobile.tds.backend.services.ALERT_LOAD_ERROR_INTENT" ) ) {
				hideMainRefreshingIndicator();	
			}
			else if( intent.getAction().equals( "dorlaren.mobile.tds.backend.services.ALERT_SAVE_COMPLETE_INTENT" ) ) {
				hideMainRefreshingIndicator();
				refreshAlertMonitors();				
			}		
			else if( intent.getAction().equals( "dorlaren.mobile.tds.backend.services.ALERT_SAVE_ERROR_INTENT" ) ) {
				hideMainRefreshingIndicator();	
			}
			else if( intent.getAction().equals( "dorlaren.mobile.tds.backend.services.ASSET_VIDEO_AVAILABILITY_LOAD_COMPLETE_INTENT" ) ) {
				hideMainRefreshingIndicator();	
				Parcelable[] parcelableAssetVideoAvailability = intent.getParcelableArrayExtra("assetVideoAvailability");       			
				if( parcelableAssetVideoAvailability != null ) {
					// The list is cached before the open fragment is updated, so the video screen
					// can start with it later.
					assetVideoAvailability = Arrays.copyOf(parcelableAssetVideoAvailability, parcelableAssetVideoAvailability.length, AssetVideoAvailability[].class);

					AssetVideoAvailabilityFragment assetVideoAvailabilityFragment = (AssetVideoAvailabilityFragment)getFragmentManager().findFragmentByTag( "AssetVideoAvailabilityFragment" );
					if( assetVideoAvailabilityFragment != null ) {
						assetVideoAvailabilityFragment.assetVideoAvailabilityRefreshed(assetVideoAvailability);
					}
				}						   		  
			}
			else if( intent.getAction().equals( "dorlaren.mobile.tds.backend.services.ASSET_VIDEO_AVAILABILITY_LOAD_ERROR_INTENT" ) ){
				hideMainRefreshingIndicator();	
			}
			else if( intent.getAction().equals( "dorlaren.mobile.tds.backend.services.ASSET_VIDEO_AVAILABILITY_FOR_DATE_LOAD_COMPLETE_INTENT" )) {
				hideMainRefreshingIndicator();	
				Parcelable[] parcelableAssetVideoAvailabilityForDate = intent.getParcelableArrayExtra("assetVideoAvailabilityForDate");       			
				if( parcelableAssetVideoAvailabilityForDate != null ) {
					// Results for a single date go straight to the open video fragment and are not
					// cached.
					AssetVideoAvailabilityForDate[] assetsVideoAvailabilityForDate = Arrays.copyOf(parcelableAssetVideoAvailabilityForDate, parcelableAssetVideoAvailabilityForDate.length, AssetVideoAvailabilityForDate[].class);

					AssetVideoAvailabilityFragment assetVideoAvailabilityFragment = (AssetVideoAvailabilityFragment)getFragmentManager().findFragmentByTag( "AssetVideoAvailabilityFragment" );
					if( assetVideoAvailabilityFragment != null ) {
						assetVideoAvailabilityFragment.assetVideoAvailabilityForDateRefreshed(assetsVideoAvailabilityForDate);
					}
				}						   		  				
			}
			else if( intent.getAction().equals( "dorlaren.mobile.tds.backend.services.ASSET_VIDEO_AVAILABILITY_FOR_DATE_LOAD_ERROR_INTENT" ) ) {
				hideMainRefreshingIndicator();	
			}
		}    			
	}

	/**
	 * Sends message code 2 with the focus value. Without a connection nothing is sent;
	 * onServiceConnected does not resend it, but the next refresh broadcast calls this again.
	 */
	private void setFocusDataInRemoteServiceForDrawerSelection( String drawerSelection ) {
		int focusData;
		
		// Alert monitors or asset monitors as focus data
		if( drawerSelection.equals(getString(R.string.drawer_option_tds_monitors)) )
			focusData = 102;
		else
			focusData = 101;

		if( mBoundService != null ) {
			Message message = new Message();
			message.what = 2;
			Bundle b = message.getData();
			b.putInt("focusData", focusData);
			 try {
				 mBoundService.send(message);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		}		
	}
	
	/**
	 * Reports the drawer label as the screen name to the application's analytics Tracker.
	 */
	private void trackerScreenHit( String screen ) {
		Tracker mTracker = ((MyApp)this.getApplication()).getTracker();
		mTracker.setScreenName( screen );
		mTracker.send( new HitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * Also fires for changes this activity makes itself, such as saveAssetFilterPrefs or the
	 * location preference set in onRequestPermissionsResult. Layer keys are forwarded to the map
	 * when one exists. A null key, which newer Android versions pass after a clear, is ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Handle preferences changes here
		if( key != null ) {
			// Get reference to the map fragment. May be null at anytime.
			if( key.equals(getString(R.string.prefs_asset_layer))) {
	        	MobileMapFragment mapFragment = (MobileMapFragment) getFragmentManager().findFragmentByTag( "MapFragment");
	        	if( mapFragment != null ) {
	        		boolean isAssetLayerEnabled = prefs.getBoolean( key, false);
	        		mapFragment.assetLayerVisibilityChanged(isAssetLayerEnabled);
	        	}
			}
			else if( key.equals(getString(R.string.prefs_geoarea_layer))) {
	        	MobileMapFragment mapFragment = (MobileMapFragment) getFragmentManager().findFragmentByTag( "MapFragment");
	        	if( mapFragment != null ) {
	        		boolean isGeoAreaLayerEnabled = prefs.getBoolean( key, false);
	        		mapFragment.geoAreaLayerVisibilityChanged(isGeoAreaLayerEnabled);
	        	}
			}
			else if( key.equals(getString(R.string.prefs_show_location))) {
	        	MobileMapFragment mapFragment = (MobileMapFragment) getFragmentManager().findFragmentByTag( "MapFragment");
	        	if( mapFragment != null ) {
	        		boolean isLocationLayerEnabled = prefs.getBoolean( key, false);
	        		mapFragment.myLocationLayerVisibilityChanged(isLocationLayerEnabled);
	        	}				
			}
			else if( key.equals(getString(R.string.prefs_show_compass) ) ) {
	        	MobileMapFragment mapFragment = (MobileMapFragment) getFragmentManager().findFragmentByTag( "MapFragment");
	        	if( mapFragment != null ) {
	        		boolean isCompassLayerEnabled = prefs.getBoolean( key, false );
	        		mapFragment.compassLayerVisibilityChanged(isCompassLayerEnabled);
	        	}
			}
			else if( key.equals(getString(R.string.prefs_asset_group_id)) ) {
				// Asset group changes apply only when the stored company location matches the
				// current user's. The user's group is updated and the cached asset arrays dropped;
				// then, only when connected, the service is told with code 10 and data is
				// requested again.
				if( prefs.getLong( getString(R.string.prefs_company_location_id), 0) == 
						validUser.getCompanyLocationId() ) {
					// Asset group settings have changed for current company location.
					validUser.setAssetGroupId(prefs.getLong( getString(R.string.prefs_asset_group_id), -1));
					validUser.setAssetGroupName(prefs.getString( getString(R.string.prefs_asset_group), getString(R.string.all_groups)));
					assetIds = null;
					assetNames = null;
					
					if( mBoundService != null ) {
						// Reset the asset group in the service
						Message msg = new Message();
						msg.what = 10;
						msg.getData().putParcelable("validUser", validUser);
						try {
							mBoundService.send(msg);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						updateAndRequestData();
					}
				}				
			}			
		}
	}

	/**
	 * Both search helpers read names from the map at the time of the call and do nothing without a
	 * map.
	 */
	public void searchAssets() {
		MobileMapFragment mapFragment = (MobileMapFragment)getFragmentManager().findFragmentByTag("MapFragment");
		if( mapFragment != null ) {
			selectAssetToFind(mapFragment.getAssetNames());
		}		
	}

	public void searchGeoAreas() {
		MobileMapFragment mapFragment = (MobileMapFragment)getFragmentManager().findFragmentByTag("MapFragment");
		if( mapFragment != null ) {
			selectGeoAreaToFind(mapFragment.getGeoAreaNames());
		}		
		
	}
	
	public void onSearchCanceled() {
	}



	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Keys must match those read in onCreate and onRestoreInstanceState. Capability flags are
	 * saved as well, so the drawer built in onCreate on recreation shows the same entries.
	 */
	@Override
	public void onSaveInstanceState( Bundle icicle ) {
		super.onSaveInstanceState(icicle);
		icicle.putParcelable("validUser", validUser);
		icicle.putParcelableArray("assetGroups", assetGroups);
		icicle.putParcelableArray("assetVideoAvailability", assetVideoAvailability );
		icicle.putLong(getString(R.string.prefs_max_comm_milliseconds), maxCommMilliseconds);
		icicle.putLongArray( getString(R.string.asset_ids), assetIds );
		icicle.putStringArray( getString(R.string.asset_names), assetNames);
		icicle.putInt(getString(R.string.history_asset_offset), historyAssetOffset );
		icicle.putString(getString(R.string.history_date), historyDate);
		icicle.putString(getString(R.string.history_time), historyTime );
		icicle.putString(getString(R.string.history_minutes), historyMinutes );
		icicle.putBoolean(getString(R.string.history_follow), historyFollow);
		icicle.putString(getString(R.string.current_drawer_selection), currentDrawerSelection);
		icicle.putBoolean(getString(R.string.has_text_messaging), hasTextMessaging);
		icicle.putBoolean(getString(R.string.has_alert_log), hasAlertLog);
		icicle.putBoolean(getString(R.string.has_alert_monitor), hasAlertMonitor);
		icicle.putBoolean(getString(R.string.has_video_viewer), hasVideoViewer);
		icicle.putBoolean(getString(R.string.has_asset_monitoring), hasAssetMonitoring);
		icicle.putBoolean(getString(R.string.has_asset_history), hasAssetHistory);
		icicle.putBoolean(getString(R.string.has_engine_stats_report), hasEngineStatsReport);
	}

	/**
	 * Reads the same bundle onCreate already read; it runs after onCreate and before onPostCreate.
	 */
	@Override
	public void onRestoreInstanceState( Bundle icicle ) {
		super.onRestoreInstanceState(icicle);
		validUser = icicle.getParcelable("validUser");
		Parcelable[] parcelableGroups = icicle.getParcelableArray("assetGroups");
		if( parcelableGroups != null )
			assetGroups = Arrays.copyOf(parcelableGroups, parcelableGroups.length, AssetGroup[].class);
		Parcelable[] parcelableAssetVideoAvailability = icicle.getParcelableArray( "assetVideoAvailability" );
		if( parcelableAssetVideoAvailability != null ) {
			assetVideoAvailability = Arrays.copyOf(parcelableAssetVideoAvailability, parcelableAssetVideoAvailability.length, AssetVideoAvailability[].class);			
		}
		assetIds = icicle.getLongArray(getString(R.string.asset_ids));
		assetNames = icicle.getStringArray( getString(R.string.asset_names));
		historyAssetOffset = icicle.getInt( getString(R.string.history_asset_offset));
		historyDate = icicle.getString(getString(R.string.history_date));
		historyTime = icicle.getString(getString(R.string.history_time));
		historyMinutes = icicle.getString(getString(R.string.history_minutes));
		historyFollow = icicle.getBoolean(getString(R.string.history_follow));
		currentDrawerSelection = icicle.getString(getString(R.string.current_drawer_selection));
		hasTextMessaging = icicle.getBoolean(getString(R.string.has_text_messaging));
		hasAlertLog = icicle.getBoolean(getString(R.string.has_alert_log));
		hasAlertMonitor = icicle.getBoolean(getString(R.string.has_alert_monitor));
		hasVideoViewer = icicle.getBoolean(getString(R.string.has_video_viewer));
		hasAssetMonitoring = icicle.getBoolean(getString(R.string.has_asset_monitoring));
		hasAssetHistory = icicle.getBoolean(getString(R.string.has_asset_history));
		hasEngineStatsReport = icicle.getBoolean(getString(R.string.has_engine_stats_report));
	}

	private void unableToSignIn() {
		handler.sendEmptyMessage( 1 );
	}

	private void noNetworkConnectionDetected() {
		handler.sendEmptyMessage( 3 );		
	}


	/**
	 * Replaces the whole content view with the authorization failure layout; its OK button starts
	 * sign-in again with ACTIVITY_AUTHENTICATE.
	 */
	private void buildAuthorizationExceptionScreenLayout() {
		setContentView(R.layout.authorization_failure );
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent( context, SigninActivity.class );
				startActivityForResult( i, ACTIVITY_AUTHENTICATE );
			}
		});	
	}

	/**
	 * Replaces the content view; its OK button leaves through FinActivity and finishes this
	 * activity.
	 */
	private void buildServerConnectionScreenLayout() {
		setContentView(R.layout.server_connection);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity( new Intent( context, FinActivity.class).setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ));  
				finish();
			}
		});	

	}


	/**
	 * Removes every preference, including the user id, so the next onCreate starts at sign-in.
	 */
	public void clearSavedPreferences(){
		SharedPreferences globalPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = globalPreferences.edit();

		// Remove all preferences
		editor.clear();
		editor.apply();
	}


	/**
	 * Created on the main thread, so its messages run there. Nothing happens once the activity is
	 * finishing, and each dialog is looked up by tag first, so repeated errors open only one copy.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			if( !isFinishing() ) {
				if( msg.what == 99 ) {
					// Authentication error
					AuthenticationFailureFragment fragment = (AuthenticationFailureFragment) getFragmentManager().findFragmentByTag( "authenticationFailureFragment" );
					if( fragment == null ) {
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						fragment = new AuthenticationFailureFragment();
						fragment.show(ft, "authenticationFailureFragment");
					}			    				
				}
				else if( msg.what == 96 ) {
					// Remote error
					ServerConnectionFailureDialogFragment fragment = (ServerConnectionFailureDialogFragment) getFragmentManager().findFragmentByTag( "serverConnectionFailureFragment" );
					if( fragment == null ) {
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						fragment = new ServerConnectionFailureDialogFragment();
						fragment.setArguments(msg.getData());
						fragment.show(ft, "serverConnectionFailureFragment");
					}
				}
				else if( msg.what == 98 ) {
					// Connection error
					NoNetworkConnectionFragment fragment = (NoNetworkConnectionFragment) getFragmentManager().findFragmentByTag( "noNetworkConnectionFragment" );
					if( fragment == null ) {
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						fragment = new NoNetworkConnectionFragment();
						fragment.show(ft, "noNetworkConnectionFragment");
					}
				}
				else if( msg.what == AUTHENTICATION_RESULT ) {
					// Simulate first selection
					selectItem( currentDrawerSelection );				
				}
				else if( msg.what == ASSET_LIST_FOR_MAP_HISTORY_LOADER_RESULT ) {
					buildHistoryFragment();
				}
				else if( msg.what == ASSET_HISTORY_LOADER_RESULT_WITH_DATA) {
					MobileMapFragment mapFragment = (MobileMapFragment)getFragmentManager().findFragmentByTag("MapFragment");
					if( mapFragment != null ) {
						if( mapFragment.hasAssetHistory() ) { 
							// The controller is built only while none exists; it takes this
							// activity as its control target and the map as its player, anchored
							// to the map's view. Showing it is posted so it happens after the
							// current message finishes.
							if( mcontroller == null ) {
								mapFragment.historyPlayMode(true);
								mcontroller = new UnhideableMediaController( context, true );
								mcontroller.setMyMediaPlayerControl(context);
								mcontroller.setMediaPlayer(mapFragment);
								mcontroller.setAnchorView( mapFragment.getView() );
								handler.post( new Runnable() {
									public void run() {
										mcontroller.setEnabled(true);
										mcontroller.show();
									}
								});
							}			    					
						}
					}
				}
				else if( msg.what == ASSET_HISTORY_LOADER_RESULT_WITHOUT_DATA ) {
					NoHistoryFoundDialogFragment fragment = (NoHistoryFoundDialogFragment) getFragmentManager().findFragmentByTag( "noHistoryFoundDialogFragment" );
					if( fragment == null ) {
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						fragment = new NoHistoryFoundDialogFragment();
						fragment.show(ft, "noHistoryFoundDialogFragment");
					}
				}
			}
		}
	};

	@Override
	public void onNoHistoryFoundCancelSelected() {
		//Ignore.
	}

	private void hideMainRefreshingIndicator() {
		ViewGroup v = (ViewGroup) findViewById( R.id.loadingHolder );
		if( v != null ) {
			v.removeAllViews();
		}
	}

	private void showMainLoadingIndicator() {
		ViewGroup v = (ViewGroup) findViewById( R.id.loadingHolder );
		if( v != null ) {
			LayoutInflater inflater;
			inflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			inflater.inflate( R.layout.loading, v, true );
		}
	}

	@Override
	public void onAssetSearchCanceled() {
		// Nothing needs to be done when canceled.
	}

	@Override
	public void onGeoAreaSearchCanceled() {
		// Nothing needs to be done when canceled.
	}

	@Override
	public void onAuthenticationFailureOKSelected() {
		startActivity( new Intent( this, FinActivity.class).setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ));
		finish();		    	
	}

	/**
	 * serviceFunction 11 is the value the history error path sets, so cancelling only forgets the
	 * history settings; any other function leaves through FinActivity.
	 */
	@Override
	public void onServerConnectionFailureCancelSelected( int serviceFunction ) {
		hideMainRefreshingIndicator();
		// History request failed
		if( serviceFunction == 11 ) {
			historyAssetOffset = -1;
			historyDate = null;
			historyTime = null;
			historyMinutes = null;
			historyFollow = false;
		}
		else {
			startActivity( new Intent( this, FinActivity.class).setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ));
			finish();
		}
	}

	/**
	 * Resends the failed request by using the stored serviceFunction as the message code and the
	 * whole bundle as its data. Example: after a history error the bundle holds the original
	 * history extras plus serviceFunction 11, so message code 11 goes out again with them.
	 */
	@Override
	public void onServerConnectionFailureTryAgainSelected( Bundle b ) {
		ViewGroup v = (ViewGroup) findViewById( R.id.loadingHolder );
		LayoutInflater inflater = LayoutInflater.from(this);
		inflater.inflate( R.layout.loading, v, true );
		final int serviceFunction = b.getInt("serviceFunction");
		Message message = new Message();
		message.what = serviceFunction;
		message.setData(b);

		try {
			mBoundService.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNoNetworkConnectionOKSelected() {
		startActivity( new Intent( this, FinActivity.class).setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ));
		finish();		    	
	}

	/**
	 * Acts only while the history dialog is open; the date string is built by AssetHistoryData in
	 * the user's time zone, stored, then shown in the dialog.
	 */
	@Override
	public void onDatePicked(String tag, int year, int month, int day) {
		if( tag.equals("ASSET_HISTORY") ) {
			AssetHistoryFragment fragment = (AssetHistoryFragment) getFragmentManager().findFragmentByTag("asset_history");
			if( fragment != null ) {
				historyDate = AssetHistoryData.getDateStringFor(year, month, day, validUser.getTimezoneId());
				fragment.updateHistoryDate( historyDate );			       		   			
			}
		}

	}

	@Override
	public void onTimePicked(String tag, int hour, int minute ) {
		if( tag.equals("ASSET_HISTORY") ) {
			AssetHistoryFragment fragment = (AssetHistoryFragment) getFragmentManager().findFragmentByTag("asset_history");
			if( fragment != null ) {
				historyTime = AssetHistoryData.getTimeStringFor(hour, minute, validUser.getTimezoneId());
				fragment.updateHistoryTime( historyTime );			       		   			
			}
		}
	}

	/**
	 * Resends the saved history request with restart set, so the history-loaded branch keeps any
	 * controller. Requires assetIds to hold offset and intervalInMinutes to parse as an integer,
	 * for example "60" to 60; a null or non-numeric value throws here.
	 */
	private void restartHistory(int offset, String date, String time, String intervalInMinutes, boolean follow, boolean showAll ) {
		Message msg;
		historyAssetOffset = offset;
		historyDate = date;
		historyTime = time;
		historyMinutes = intervalInMinutes;
		historyFollow = follow;
		long assetId = assetIds[offset];
		// Date and time are joined with one space, so a time of 13:20 follows the date string
		// after a single space.
		String startDate = date + " " + time;
		Integer duration;
		Bundle b;

		duration = Integer.valueOf(intervalInMinutes).intValue();

		if( mBoundService != null ) {
			// Request history by start date
			msg = new Message();
			msg.what = 11;
			b = msg.getData();
			b.putLong("assetId", assetId );
			b.putString("startDate", startDate );
			b.putInt("duration", duration );
			b.putBoolean("showAll", showAll);
			b.putBoolean("restart", true);
			try {
				mBoundService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}			    			
		}
	}

	/**
	 * Takes the first exact name match; an unknown name leaves the index at -1, which opens the
	 * message dialog with no asset chosen.
	 */
	public void messageAsset( String assetName ) {
		int selectedIndex = -1;
		
		for( int i = 0; i < assetNames.length && selectedIndex < 0; i++ ) {
				if( assetName.equals(assetNames[i]) ) {
					selectedIndex = i;
				}
		}
			
		buildMessagingFragment( selectedIndex );
	}

	/**
	 * Finds the asset's index in assetIds, staying -1 when absent; when assetIds is null the
	 * previous offset is left as it is. The window starts 60 minutes before now in the user's
	 * zone: at 14:20 it starts at 13:20, and at 00:30 it starts at 23:30 with the previous day's
	 * date. Date and time use MM/dd/yyyy and HH:mm.
	 */
	public void assetHistoryLastHour( Long assetId ) {
		if( assetIds != null ) {
			int index = -1;
			
			for( int i = 0; i < assetIds.length && index < 0; i++ ) {
				if( assetIds[i] == assetId.longValue() ) {
					index = i;
				}
			}
			historyAssetOffset = index;
		}
		historyMinutes = "60";
		Calendar c = Calendar.getInstance( TimeZone.getTimeZone( validUser.getTimezoneId() ));
		c.add( Calendar.MINUTE, -60);
		Date date = c.getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		dateFormat.setTimeZone(TimeZone.getTimeZone(validUser.getTimezoneId()));
		SimpleDateFormat timeFormat = new SimpleDateFormat( "HH:mm");
		timeFormat.setTimeZone(TimeZone.getTimeZone(validUser.getTimezoneId()));
		historyDate = dateFormat.format(date);
		historyTime = timeFormat.format(date);

		assetHistoryStart(assetId, historyDate, historyTime, historyMinutes, true, false );
	}

	/**
	 * Sends history code 11 with restart false, which makes the history-loaded branch replace any
	 * running controller. A non-numeric interval becomes a duration of 0. The loading indicator
	 * shown here is removed when the history-loaded broadcast arrives.
	 */
	private void assetHistoryStart( Long assetId, String date, String time, String intervalInMinutes, boolean follow, boolean showAll ) {
		Message msg;
		String startDate = date + " " + time;
		Integer duration;

		try {
			duration = Integer.valueOf(intervalInMinutes);
		}
		catch( NumberFormatException exception ) {
			duration = 0;
		}
				
		showMainLoadingIndicator();

		// Make a call to the loader to grab history for this asset.
		msg = new Message();
		msg.what = 11;

		Bundle b = msg.getData();
		b.putLong("assetId", assetId );
		b.putString("startDate", startDate );
		b.putInt("duration", duration );
		b.putBoolean("showAll", showAll);
		b.putBoolean("restart", false);
		try {
			mBoundService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the request in the history fields first, so a recreated activity can resend it from
	 * onServiceConnected, then turns the offset into an asset id.
	 */
	private void commonHistoryStart( int offset, String date, String time, String intervalInMinutes, boolean follow, boolean showAll ) {
		historyAssetOffset = offset;
		historyDate = date;
		historyTime = time;
		historyMinutes = intervalInMinutes;
		historyFollow = follow;
		long assetId = assetIds[offset];
		
		assetHistoryStart(assetId, date, time, intervalInMinutes, follow, showAll);
	}

	/**
	 * Same request as playHistory but with showAll true and without resetting the map's playback
	 * position.
	 */
	@Override
	public void showAllHistory(int offset, String date, String time,
			String intervalInMinutes, boolean follow) {
		commonHistoryStart( offset, date, time, intervalInMinutes, follow, true );
	}

	/**
	 * Resets the map's playback position before requesting, so play starts from the beginning of
	 * the new data.
	 */
	@Override
	public void playHistory(int offset, String date, String time,
			String intervalInMinutes, boolean follow) {
		MobileMapFragment mapFragment = (MobileMapFragment) getFragmentManager().findFragmentByTag("MapFragment");
		if( mapFragment != null ) {
			mapFragment.resetHistoryCurrentOffset();
		}
		commonHistoryStart( offset, date, time, intervalInMinutes, follow, false );
	}

	/**
	 * Acts only when the map holds history. The fields go back to their start values, including
	 * follow true, and the map leaves play mode before the controller is released and nulled.
	 */
	@Override
	public void clearCancelHistory() {
		MobileMapFragment mapFragment = (MobileMapFragment) getFragmentManager().findFragmentByTag("MapFragment");
		if( mapFragment != null ) {
			if( mapFragment.hasAssetHistory() ) {
				// Clear out all history data and the controller.
				historyAssetOffset = -1;
				historyDate = null;
				historyTime = null;
				historyMinutes = null;
				historyFollow = true;
				mapFragment.clearHistory();
				mapFragment.historyPlayMode(false);
				mcontroller.release();
				mcontroller = null;
			}
		}
	}

	/**
	 * May be called from a thread other than the main one, so the invalidation is moved onto the
	 * main thread.
	 */
	@Override
	public void onMapViewInvalidate() {
		// Request map invalidate on UI thread
		this.runOnUiThread( new Runnable() {
			public void run() {
				MobileMapFragment mapFragment = (MobileMapFragment) getFragmentManager().findFragmentByTag("MapFragment");
				if( mapFragment != null ) {
					mapFragment.invalidateMap();
				}
			}
		});
	}

	/**
	 * Each playback step redraws, recenters on the current history point and then advances it, in
	 * that order, on the main thread.
	 */
	@Override
	public void onMapViewInvalidateForHistoryPlay() {		
		// Request map invalidate on in a Runnable for the UI thread
		this.runOnUiThread( new Runnable() {
			public void run() {
				MobileMapFragment mapFragment = (MobileMapFragment) getFragmentManager().findFragmentByTag("MapFragment");
				if( mapFragment != null ) {
					mapFragment.invalidateMap();
					mapFragment.centerMapToCurrentHistory();
					mapFragment.incrementHistoryPlay();
				}
			}
		});
	}

	/**
	 * Shows one details dialog at a time, passing the vehicle and the three capability flags as
	 * arguments.
	 */
	@Override
	public void showAssetDetailsFragment(MapDisplayVehicle mapDisplayVehicle) {
		AssetDetailsFragment assetDetailsFragment = (AssetDetailsFragment) getFragmentManager().findFragmentByTag("asset_details");

		if( assetDetailsFragment == null ) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			assetDetailsFragment = new AssetDetailsFragment();
			Bundle b = new Bundle();
			b.putParcelable("mapDisplayVehicle", mapDisplayVehicle );
			b.putBoolean("hasTextMessaging", hasTextMessaging);
			b.putBoolean("hasAssetMonitoring", hasAssetMonitoring);
			b.putBoolean("hasAssetHistory", hasAssetHistory);
			assetDetailsFragment.setArguments(b);
			assetDetailsFragment.show( ft, "asset_details");
		}
	}

	@Override
	public void onSimpleReportRowClicked(int row) {
	}

	@Override
	public void onNoHistoryFoundTryAgainSelected() {
		showHistory();
	}
	
	@Override
	public void clearCancelMessage() {
	}

	/**
	 * Replaces the filters with fresh defaults and then follows the same steps as
	 * applyAssetFilters.
	 */
	@Override
	public void resetAssetFilters() {
		validUser.setAssetFilters( new AssetFilters() );
		saveAssetFilterPrefs( validUser.getAssetFilters() );
		assetIds = null;
		assetNames = null;
		
		// Need to reset asset group for service provider
		Message msg;

		if( mBoundService != null ) {
			msg = new Message();
			msg.what = 10;
			msg.getData().putParcelable("validUser", validUser);
			try {
				mBoundService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		updateAndRequestData();
	}

	/**
	 * Writes the same keys onCreate reads on a cold start; each write also reaches
	 * onSharedPreferenceChanged, which ignores these keys.
	 */
	private void saveAssetFilterPrefs( AssetFilters assetFilters  ) {
		SharedPreferences globalPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor;
		editor = globalPreferences.edit();
		
		editor.putString( getString(R.string.prefs_asset_filters_status), assetFilters.getStatus() );
		editor.putInt( getString(R.string.prefs_asset_filters_idle_seconds), assetFilters.getIdleSeconds());
		editor.putInt( getString(R.string.prefs_asset_filters_run_seconds), assetFilters.getRunSeconds());
		editor.putInt( getString(R.string.prefs_asset_filters_stops), assetFilters.getStops());
		editor.putInt( getString(R.string.prefs_asset_filters_open_alerts), assetFilters.getOpenAlerts());
		editor.apply();		
	}
	
	/**
	 * Stores the filters on the user and in preferences, drops the cached asset arrays, tells the
	 * service the new user with code 10 when connected, and requests fresh data.
	 */
	@Override
	public void applyAssetFilters( AssetFilters assetFilters ) {
		validUser.setAssetFilters(assetFilters);
		saveAssetFilterPrefs( validUser.getAssetFilters() );
		assetIds = null;
		assetNames = null;
		
		// Need to reset asset group for service provider
		Message msg;

		if( mBoundService != null ) {
			msg = new Message();
			msg.what = 10;
			msg.getData().putParcelable("validUser", validUser);
			try {
				mBoundService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		updateAndRequestData();
	}

	private void selectItem(String selection) {
		selectItem(selection,true);
	}

	/**
	 * Stores the selection in preferences, so a cold start reopens it, and records a tracker hit.
	 * The map branch shows or restores the map and then removes the other screen fragment; every
	 * other branch pushes the map back and replaces fragmentHolder with its screen. Screens
	 * needing fresh data send code 14 with the data flags they need.
	 */
	private void selectItem(String selection, boolean notifyServiceOfDrawerSelection) {		
		currentDrawerSelection = selection;
		SharedPreferences globalPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = globalPreferences.edit();
		editor.putString( getString(R.string.current_drawer_selection), currentDrawerSelection );
		editor.apply();
		trackerScreenHit(currentDrawerSelection);

		if( currentDrawerSelection.equals(getString(R.string.drawer_option_map))) {
			MobileMapFragment mapFragment = (MobileMapFragment)getFragmentManager().findFragmentByTag("MapFragment");
			if( mapFragment == null ) {
				showMap();
				// A freshly created map has no data yet, so assets and geo areas are requested
				// with code 14.
				if( this.mBoundService != null ) {
					// Request asset and geo area refresh
					Message message = new Message();
					message.what = 14;
					Bundle b = message.getData();
					b.putBoolean("assets", true);
					b.putBoolean("geoAreas", true );
					try {
						mBoundService.send(message);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			else {
				// An existing map is brought forward and any playback controller is shown again.
				mapFragment.restoreMapTopForeground();
				if( this.mcontroller != null )
					mcontroller.show();
				if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
					invalidateOptionsMenu();
				}				
			}
			if( notifyServiceOfDrawerSelection )
				setFocusDataInRemoteServiceForDrawerSelection( currentDrawerSelection );
			// The map shares the screen with the other screen fragment last shown, so that
			// fragment is removed here.
			clearOutFragment();
		}
		else if( currentDrawerSelection.equals(getString(R.string.drawer_option_tds_monitors)) ) {
			MobileMapFragment mapFragment = (MobileMapFragment)getFragmentManager().findFragmentByTag("MapFragment");
			if( mapFragment != null ) {
				moveMapToBackground(mapFragment);
			}
			showAlertMonitors();
			if( mBoundService != null ) {
				Message message = new Message();
				message.what = 14;
				Bundle b = message.getData();
				b.putBoolean("tdsMonitorGroups", true );
				try {
					mBoundService.send(message);
				} catch (RemoteException e) {
					e.printStackTrace();
				}	        		
			}
			if( notifyServiceOfDrawerSelection )
				setFocusDataInRemoteServiceForDrawerSelection( currentDrawerSelection );
		}
		else if( currentDrawerSelection.equals(getString(R.string.drawer_option_messaging)) ) {
			MobileMapFragment mapFragment = (MobileMapFragment)getFragmentManager().findFragmentByTag("MapFragment");
			if( mapFragment != null ) {
				moveMapToBackground(mapFragment);
			}
			showTextMessaging();
			if( notifyServiceOfDrawerSelection )
				setFocusDataInRemoteServiceForDrawerSelection( currentDrawerSelection );
		}
		else if( currentDrawerSelection.equals(getString(R.string.drawer_option_reports)) ) {
			MobileMapFragment mapFragment = (MobileMapFragment)getFragmentManager().findFragmentByTag("MapFragment");
			if( mapFragment != null ) {
				moveMapToBackground(mapFragment);
			}
			showReports();
			if( notifyServiceOfDrawerSelection )
				setFocusDataInRemoteServiceForDrawerSelection( currentDrawerSelection );
			if( this.mBoundService != null ) {
				Message message = new Message();
				message.what = 14;
				Bundle b = message.getData();
				b.putBoolean("assets", true);
				b.putBoolean("geoAreas", true );
				try {
					mBoundService.send(message);
				} catch (RemoteException e) {
					e.printStackTrace();
				}	        		
			}
		}		
		else if( currentDrawerSelection.equals(getString(R.string.drawer_option_video)) ) {
			MobileMapFragment mapFragment = (MobileMapFragment)getFragmentManager().findFragmentByTag("MapFragment");
			if( mapFragment != null ) {
				moveMapToBackground(mapFragment);
			}
			showVideo();
			if( notifyServiceOfDrawerSelection )
				setFocusDataInRemoteServiceForDrawerSelection( currentDrawerSelection );
		}
		else if( currentDrawerSelection.equals(getString(R.string.drawer_option_asset_monitoring)) ) {
			MobileMapFragment mapFragment = (MobileMapFragment)getFragmentManager().findFragmentByTag("MapFragment");
			if( mapFragment != null ) {
				moveMapToBackground(mapFragment);
			}
			showMonitoring();
			if( mBoundService != null ) {
				Message message = new Message();
				message.what = 14;
				Bundle b = message.getData();
				b.putBoolean("assets", true);
				b.putBoolean("geoAreas", true );
				try {
					mBoundService.send(message);
				} catch (RemoteException e) {
					e.printStackTrace();
				}	        		
			}
			if( notifyServiceOfDrawerSelection )
				setFocusDataInRemoteServiceForDrawerSelection( currentDrawerSelection );
		}

		// Checks the drawer row whose label equals the selection; a label not in mMenuOptions
		// leaves the index at -1.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			int index = -1;
			for( int i = 0; i < mMenuOptions.length && index < 0; i++ ) {
				if(mMenuOptions[i].equals(currentDrawerSelection)) {
					index = i;
				}
			}

			// update selected item and title, then close the drawer
			mDrawerList.setItemChecked(index, true);
			setTitle(currentDrawerSelection);
			mDrawerLayout.closeDrawer(mDrawerList);	
		}
	}

	/**
	 * When a playback controller exists, playback pauses and the controller is released; the field
	 * keeps the object, so returning to the map calls show on it.
	 */
	private void moveMapToBackground(MobileMapFragment mapFragment) {
		if( mcontroller != null ) {
			mapFragment.pause();
			mcontroller.release();
		} 
		mapFragment.moveMapToBackground();
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			invalidateOptionsMenu();
		}

		
	}

	/**
	 * Removes the first screen fragment found, checked in a fixed order. Each screen is added with
	 * replace into fragmentHolder, so at most one of them is normally present.
	 */
	private void clearOutFragment() {
		Fragment f = getFragmentManager().findFragmentByTag("AssetMonitoringFragment2");
		if( f == null )
			f = getFragmentManager().findFragmentByTag("TDSMonitorsFragment");
		if( f == null )
			f = getFragmentManager().findFragmentByTag("MessagingFragment");
		if( f == null )
			f = getFragmentManager().findFragmentByTag("AssetVideoAvailabilityFragment");
		if( f == null )
			f = getFragmentManager().findFragmentByTag("ReportFragment");
		if( f == null )
			f = getFragmentManager().findFragmentByTag("MessagingFragment");

		if( f != null ) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.remove(f).commit();
		}
	}

	/**
	 * Keeps the title in mTitle for the drawer close callback and shows it in the action bar;
	 * super.setTitle is not called, so below ICE_CREAM_SANDWICH only the field changes.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitle = (String)title;
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if( getActionBar() != null )
				getActionBar().setTitle(mTitle);
		}
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Pass any configuration change to the drawer toggle
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service when needed; mIsBound is true from this call on, before
	 * onServiceConnected runs.
	 */
	private void doBindService() {
		bindService( new Intent( this, RemoteDataSyncService.class), mConnection, Context.BIND_AUTO_CREATE );
		mIsBound = true;
	}

	private void doUnbindService() {
		if( mIsBound ) {
			if( mConnection != null ) {
				unbindService(mConnection);
				mIsBound = false;
			}
		}	       
	}

	/**
	 * The binder is cast to the service's LocalBinder, so the service must run in this process.
	 * Once connected, the user is handed over with code 1 when one is held.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service ) {
			mBoundService = ((RemoteDataSyncService.LocalBinder) service).getMessenger();

			if( validUser != null ) {
				// Hand the valid user to the service
				Message msg = new Message();
				msg.what = 1;
				msg.getData().putParcelable("validUser", validUser);
				try {
					mBoundService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// -1 means no history was selected. Otherwise the history interrupted by a
				// recreation is resent with restart set, using the restored asset ids.
				if( historyAssetOffset != -1 )
					restartHistory( historyAssetOffset, historyDate, historyTime, historyMinutes, historyFollow, false );
			}
		}

		public void onServiceDisconnected( ComponentName className ) {
			mBoundService = null;
		}

	};

	/**
	 * Only GMapFragment supports heat map layers; instanceof is false for a missing fragment, so
	 * nothing happens then.
	 */
	private void addHeatMapLayerToMap( ArrayList<HeatMapPoint> points ) {
		MobileMapFragment fragment = (MobileMapFragment) getFragmentManager().findFragmentByTag("MapFragment");
		if( fragment instanceof GMapFragment ) {
			GMapFragment gMapFragment = (GMapFragment) fragment;
			gMapFragment.addHeatMapLayerToMap(points);
		}
	}

	/**
	 * Pushes the current user into the map, clears the visible screen's data, then sends one code
	 * 14 request whose flags name what to load: assets and geo areas always, monitor groups on the
	 * monitors screen, asset groups while none are cached. It ends with manualRefresh. Example: on
	 * the monitors screen with groups cached, the flags are assets, geoAreas and tdsMonitorGroups,
	 * followed by codes 3 and 4.
	 */
	private void updateAndRequestData() {	
		FragmentManager fragmentManager;
		Message msg;

		fragmentManager = getFragmentManager();
		MobileMapFragment mapFragment = (MobileMapFragment)fragmentManager.findFragmentByTag("MapFragment");
		if( mapFragment != null ) {
			mapFragment.setValidUser(validUser);
		}
		msg = new Message();
		msg.what = 14;
		msg.getData().putBoolean("assets", true);
		msg.getData().putBoolean("geoAreas", true);

		if( currentDrawerSelection.equals(getResources().getString(R.string.drawer_option_asset_monitoring)) ) {
			SimpleReportFragment fragment = (SimpleReportFragment) fragmentManager.findFragmentByTag( "AssetMonitoringFragment2" );
			if( fragment != null ) {
				fragment.simpleReportDataRefresh(getAssetMonitoringReportData(), false);
			}
		}
		else if( currentDrawerSelection.equals(getString(R.string.drawer_option_tds_monitors)) ) {
			TDSMonitorFragment fragment = (TDSMonitorFragment) fragmentManager.findFragmentByTag( "TDSMonitorsFragment" );
			if( fragment != null ) {
				fragment.assetMonitoringDataRefreshed( null );
			}
			msg.getData().putBoolean("tdsMonitorGroups", true);
		}
		// Request the asset groups if not yet available
		if( this.assetGroups == null ) {
			msg.getData().putBoolean("assetGroups", true);
		}         				

		if( this.mBoundService != null ) {
			try {
				mBoundService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}		

		manualRefresh();
	}

	/**
	 * Same length and order as the input, which the DATA_REFRESH branch relies on when pairing
	 * assets[i] with displayableAssets[i].
	 */
	private DisplayableAsset[] createDisplayableAssetsFrom(Asset[] assets) {
		DisplayableAsset[] displayableAssets = new DisplayableAsset[assets.length];
		for( int i = 0; i < assets.length; i++ ) {
			displayableAssets[i] = DisplayableAsset.createFrom( assets[i] );        		
		}
		return displayableAssets;
	}	

	/**
	 * Shows the alert edit dialog unless one is already open under its tag.
	 */
	public void showAlertEdit( Alert alert ) {
		EditAlertFragment editAlertFragment = (EditAlertFragment) getFragmentManager().findFragmentByTag("edit_alert_fragment");

		if( editAlertFragment == null ) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			editAlertFragment = new EditAlertFragment();
			Bundle b = new Bundle();
			b.putParcelable("alert", alert);
			editAlertFragment.setArguments(b);
			editAlertFragment.show( ft, "edit_alert_fragment");
		}		
	}

	@Override
	public void cancelAlertEdit() {
	}

	/**
	 * The expiry is two hours from now, formatted in GMT with a numeric zone offset, so it always
	 * ends in +0000. Example: at 10:15:30.250 GMT the time part is T12:15:30.250+0000, and the
	 * date rolls forward when the two hours cross midnight.
	 */
	@Override
	public void sendTextMessage(long[] assetIds, String formName, String text) {
		Message message;
		Bundle b;

		// Message expires two hours from now
		Calendar calendar = Calendar.getInstance();
		calendar.add( Calendar.HOUR_OF_DAY, 2 );

		// Format into the prescribed format yyyy-MM-ddTHH:mm:ss.SSSZ
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT" ));
		String expirationTimestamp = simpleDateFormat.format(calendar.getTime());

		// Make a call to the loader to send the message.
		message = new Message();
		message.what = 15;
		b = message.getData();
		b.putLongArray( getString(R.string.asset_ids), assetIds );
		b.putString(getString(R.string.message_form_name),formName );
		b.putString(getString(R.string.message_text), text);
		b.putString(getString(R.string.message_expiration_timestamp), expirationTimestamp);
		try {
			mBoundService.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}							
	}

	/**
	 * Sends code 16; the threads come back in the thread-history broadcast.
	 */
	@Override
	public void refreshMessageThreads() {
		Message msg;

		// Explicitly ask for message thread load
		if( this.mBoundService != null ) {
			msg = new Message();
			msg.what = 16;
			try {
				mBoundService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Starts the video screen with the cached availability, which is null before the first load
	 * completes.
	 */
	private void showVideo() {
		FragmentManager fragmentManager;
		FragmentTransaction ft;

		fragmentManager = getFragmentManager();
		AssetVideoAvailabilityFragment reportFragment = new AssetVideoAvailabilityFragment();
		Bundle b = new Bundle();
		b.putParcelableArray("videoAssets", this.assetVideoAvailability);
		reportFragment.setArguments(b);
		ft = fragmentManager.beginTransaction();
		ft.replace(R.id.fragmentHolder, reportFragment, "AssetVideoAvailabilityFragment");
		ft.commit();

		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			invalidateOptionsMenu();
		}
		
	}

	/**
	 * Requests the alert with code 21; the loaded alert comes back as a broadcast that opens the
	 * edit dialog.
	 */
	public void editAlert( Long alertObjectId ) {
		Message msg;

		// Explicitly ask for alert
		if( this.mBoundService != null ) {
			msg = new Message();
			msg.what = 21;
			msg.getData().putLong("alertObjectId", alertObjectId);
			try {
				mBoundService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}		
		
	}
	
	/**
	 * Sends the alert with code 22; a successful save makes the receiver call
	 * refreshAlertMonitors.
	 */
	@Override
	public void saveAlert(Alert alert) {
		Message msg;

		// Send the alert to be saved
		if( this.mBoundService != null ) {
			msg = new Message();
			msg.what = 22;
			msg.getData().putParcelable("alert", alert);
			try {
				mBoundService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Asks with code 23 for availability over a window computed once in the user's time zone, from
	 * midnight 30 days ago to midnight today. Example: at 15:40 the start is 00:00:00 thirty days
	 * earlier and the end is 00:00:00 today; later calls reuse both values because they are no
	 * longer -1.
	 */
	@Override
	public void refreshAssetVideoAvailability() {
		Message msg;

		// Explicitly ask for video availability load
		if( this.mBoundService != null ) {
			showMainLoadingIndicator();
			msg = new Message();
			msg.what = 23;
			if( assetVideoAvailabilityStartDate == -1 ) {
				Calendar userCalendar;
				TimeZone userTimeZone;

				// Configured for user time.
				userTimeZone = TimeZone.getTimeZone(validUser.getTimezoneId());

				userCalendar = Calendar.getInstance(userTimeZone);
				userCalendar.set(Calendar.HOUR_OF_DAY, 0);
				userCalendar.set(Calendar.MINUTE, 0);
				userCalendar.set(Calendar.SECOND, 0);
				userCalendar.add(Calendar.DAY_OF_MONTH, -30 );
				this.assetVideoAvailabilityStartDate = userCalendar.getTimeInMillis();			
			}
			if( assetVideoAvailabilityEndDate == -1 ) {
				Calendar userCalendar;
				TimeZone userTimeZone;

				// Configured for user time.
				userTimeZone = TimeZone.getTimeZone(validUser.getTimezoneId());

				userCalendar = Calendar.getInstance(userTimeZone);
				userCalendar.set(Calendar.HOUR_OF_DAY, 0);
				userCalendar.set(Calendar.MINUTE, 0);
				userCalendar.set(Calendar.SECOND, 0);
				this.assetVideoAvailabilityEndDate = userCalendar.getTimeInMillis();			
			}
			
			msg.getData().putLong("assetId", this.assetVideoAvailabilityAssetId );
			msg.getData().putLong("startDate", this.assetVideoAvailabilityStartDate);
			msg.getData().putLong("endDate", this.assetVideoAvailabilityEndDate );
			try {
				mBoundService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses the same code 23 but sends only the asset id and one video date in milliseconds,
	 * without the start and end keys.
	 */
	@Override
	public void drillIntoAssetForDate(AssetVideoAvailability assetVideoAvailability) {
		Message msg;

		// Explicitly ask for the asset's video availability on the given date
		if( this.mBoundService != null ) {
			showMainLoadingIndicator();
			msg = new Message();
			msg.what = 23;
			msg.getData().putLong("assetId", assetVideoAvailability.getObjectid() );
			msg.getData().putLong("videoDate", assetVideoAvailability.getVideoDate().getTime());
			try {
				mBoundService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * Counts as granted only when at least two permissions were asked and every result is
	 * PERMISSION_GRANTED; for example [GRANTED, DENIED] or a single result counts as refused.
	 * Refusal sets the show-location preference false, which, when that changes the value, reaches
	 * onSharedPreferenceChanged and turns the map's location layer off; a grant applies whatever
	 * the preference currently holds.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Location permission request
		if( requestCode == GMapFragment.REQUEST_LOCATION_ACCESS) {
			SharedPreferences globalPreferences;
			SharedPreferences.Editor editor;
			boolean granted = true;
			
			globalPreferences = PreferenceManager.getDefaultSharedPreferences(this);

			// Whether permission was granted or not, preference needs to be set accordingly.
			if( permissions.length < 2 || grantResults.length < 2 )
				granted = false;
			else {
				for( int result : grantResults ) {
					if( granted ) {
						if( result != PackageManager.PERMISSION_GRANTED) {
							granted = false;
						}
					}
				}
			}
			
			if( !granted ) {
				// Disable in the preferences
				editor = globalPreferences.edit();
				editor.putBoolean( getResources().getString(R.string.prefs_show_location), false);
				editor.apply();
			}
			else {
				// Flip location based on current preferences
				MobileMapFragment mapFragment = (MobileMapFragment) getFragmentManager().findFragmentByTag( "MapFragment");
				if( mapFragment != null && mapFragment instanceof GMapFragment ) {
					GMapFragment fragment = (GMapFragment) mapFragment;
					fragment.myLocationLayerVisibilityChanged(globalPreferences.getBoolean( getResources().getString(R.string.prefs_show_location), false));						
				}
			}			
		}
	}
}
