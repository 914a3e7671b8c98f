/*
 * Drives the settings screen from a signed-in map and checks that the map follows each change:
 * layer toggles, the asset group filter, the company location picker (including a stopped server
 * and a one-location company), refresh, quit and log off, and rebuilding from stored preferences.
 * Each test gets a fresh AppRun fixture in setUp, and tearDown stops it. Vehicle counts are read
 * as visible map markers, and each vehicle contributes two of them.
 */
package dorlaren.mobile.tds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dorlaren.mobile.tds.backend.services.RemoteDataSyncService;
import standin.server.FleetServer;

/** Jobs 14 to 17: settings, company location, refresh / log off / quit, recreation. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The per-test fixture; the tests reach its server, its launch and result helpers and its
	 * service notifications through it.
	 */
	private AppRun run;
	/**
	 * Only the recreation test sets this, because it needs the controller to rebuild the activity.
	 */
	private ActivityController<MapActivity> controller;
	private MapActivity map;
	private GoogleMap googleMap;

	@Before
	public void setUp() throws Exception {
		run = new AppRun();
	}

	@After
	public void tearDown() throws Exception {
		run.stop();
	}

	/**
	 * Signs in through the fixture and waits until the expected number of markers is visible. Each
	 * vehicle draws a marker and a label, so 10 here means five vehicles.
	 */
	private void signIn(String user, String password, int markers) {
		map = run.signedIn(user, password);
		googleMap = AppRun.googleMap(map);
		AppRun.await(markers + " markers", () -> visibleMarkers() == markers);
	}

	/**
	 * Counts only visible markers. A layer that hides its markers without removing them therefore
	 * reads as zero.
	 */
	private int visibleMarkers() {
		int n = 0;
		for (Marker m : googleMap.getMarkers()) {
			n += m.isVisible() ? 1 : 0;
		}
		return n;
	}

	/**
	 * Opens settings once the intent carries the map's asset groups, which arrive after the
	 * vehicles. Then it builds the SettingsActivity from that recorded intent and returns the
	 * preference fragment placed in the content view.
	 */
	private PreferenceFragment openSettings() {
		// Settings lists the asset groups the map has; they come after the vehicles.
		AppRun.await("settings with the asset groups", () -> {
			shadowOf(map).clickMenuItem(R.id.settings);
			// Peeking leaves the intent queued, so the later startedForResult call can still find
			// it.
			boolean groups = shadowOf(map).peekNextStartedActivityForResult().intent.getParcelableArrayExtra("assetGroups") != null;
			if (!groups) {
				// Drops an intent that has no groups, so the next menu click's intent is the one
				// that gets peeked.
				shadowOf(map).getNextStartedActivityForResult();
			}
			return groups;
		});
		SettingsActivity settings = run.startedForResult(map, SettingsActivity.class);
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * The settings preferences are read from the default shared preferences of the application.
	 */
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void layerTogglesAndTheAssetGroupChangeTheMap() {
		signIn("dispatch", "fleet123", 10);
		PreferenceFragment settings = openSettings();
		((CheckBoxPreference) settings.findPreference(map.getString(R.string.prefs_geoarea_layer))).setChecked(true);
		// Turning on the geo area layer should draw three polygons.
		AppRun.await("geo areas", () -> googleMap.getPolygons().size() == 3);
		((CheckBoxPreference) settings.findPreference(map.getString(R.string.prefs_show_compass))).setChecked(true);
		// The compass setting is checked straight away, without waiting.
		assertTrue(googleMap.getUiSettings().isCompassEnabled());
		((CheckBoxPreference) settings.findPreference(map.getString(R.string.prefs_asset_layer))).setChecked(false);
		// Turning the asset layer off must hide every vehicle marker, so the visible count falls
		// to zero.
		AppRun.await("no vehicles", () -> visibleMarkers() == 0);
		((CheckBoxPreference) settings.findPreference(map.getString(R.string.prefs_asset_layer))).setChecked(true);

		ListPreference group = (ListPreference) settings.findPreference(map.getString(R.string.prefs_asset_group));
		// The change listener is called by hand because setting a ListPreference value in code
		// does not fire it.
		group.getOnPreferenceChangeListener().onPreferenceChange(group, "North Routes");
		// Returning the settings result to the map is what applies the chosen group.
		run.returnResult(map, settings.getActivity());
		// Six visible markers means three vehicles, one marker and one label each.
		AppRun.await("the group's three vehicles", () -> visibleMarkers() == 6);
	}

	/**
	 * Clicks the company location preference, builds the picker from the intent it started, and
	 * returns the picker's list once its adapter is set.
	 */
	private ListView pickLocation(PreferenceFragment settings) {
		((CompanyLocationPreference) settings.findPreference("myCompanyLocation")).onClick();
		Intent started = shadowOf(settings.getActivity()).getNextStartedActivity();
		Activity picker = Robolectric.buildActivity(CompanyLocationPreferenceActivity.class, started).setup().get();
		ListView list = picker.getFragmentManager().findFragmentByTag("CompanyListFragment").getView().findViewById(android.R.id.list);
		AppRun.await("the location tree", () -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void companyLocationPickShowsThatLocationsVehiclesAndIsKept() {
		signIn("dispatch", "fleet123", 10);
		PreferenceFragment settings = openSettings();
		ListView list = pickLocation(settings);
		assertEquals("Northwind Transit", list.getAdapter().getItem(0));
		// The first click opens the company level of the tree, and its children then fill the
		// list.
		shadowOf(list).performItemClick(0);
		assertEquals("Milwaukee Yard", list.getAdapter().getItem(1));
		shadowOf(list).performItemClick(1);
		// The stored id changes from 1001 to 1002 only after the pick is saved. The default of 0
		// stands for an id that has not been stored yet.
		AppRun.await("location changed", () -> prefs().getLong(map.getString(R.string.prefs_company_location_id), 0) == 1002);
		// Only the end of the stored name is checked, so any prefix before the yard name is
		// allowed.
		assertTrue(prefs().getString(map.getString(R.string.prefs_company_location_name), "").endsWith("Milwaukee Yard"));
		run.returnResult(map, settings.getActivity());
		// Four visible markers means the two vehicles at the picked location.
		AppRun.await("Milwaukee's two vehicles", () -> visibleMarkers() == 4);
	}

	@Test
	public void theSameLocationAgainChangesNothing() {
		signIn("dispatch", "fleet123", 10);
		ListView list = pickLocation(openSettings());
		// Item 0 at the company level is the location already in use, id 1001.
		shadowOf(list).performItemClick(0);
		assertEquals("Chicago Depot", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		// Picking the current location again closes the picker and keeps id 1001.
		assertTrue(((Activity) list.getContext()).isFinishing());
		assertEquals(1001, prefs().getLong(map.getString(R.string.prefs_company_location_id), 0));
	}

	@Test
	public void aFailedLocationChangeShowsTheServerDialog() throws Exception {
		signIn("dispatch", "fleet123", 10);
		ListView list = pickLocation(openSettings());
		shadowOf(list).performItemClick(0);
		// The port is kept so the server can be started again at the same address afterwards.
		int port = run.server.port();
		run.server.stop();
		// The server is stopped before the location click, so the change request fails and the
		// picker shows the failure dialog.
		shadowOf(list).performItemClick(1);
		Activity picker = (Activity) list.getContext();
		AppRun.await("server dialog", () -> picker.getFragmentManager().findFragmentByTag("serverConnectionFailureFragment") != null);
		// Brings the server back on the same port with the same data file before teardown.
		run.server = FleetServer.start(port, Paths.get("stubs/server/data.json"));
	}

	@Test
	public void aCompanyWithOneLocationOffersNoOther() {
		// This user sees six markers, which is three vehicles.
		signIn("viewer", "route456", 6);
		ListView list = pickLocation(openSettings());
		// A company with a single location leaves nothing to pick, so the list is empty.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void refreshLogOffAndQuit() throws Exception {
		signIn("dispatch", "fleet123", 10);
		shadowOf(map).clickMenuItem(R.id.mail_refresh);
		// Ten markers after the refresh means the same five vehicles were reloaded.
		AppRun.await("a refresh", () -> visibleMarkers() == 10);

		shadowOf(map).clickMenuItem(R.id.quit);
		// Quit finishes the map and stops RemoteDataSyncService, but keeps the stored user id,
		// which is kept in upper case.
		assertTrue(map.isFinishing());
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(RemoteDataSyncService.class.getName(), stopped.getComponent().getClassName());
		assertEquals("DISPATCH", prefs().getString(map.getString(R.string.prefs_userid), null));
		// Tells the fixture that the service has stopped before the activity is launched again.
		run.serviceStopped();

		// The relaunch uses the stored user, so it opens the map without the sign-in form.
		MapActivity again = run.launch().get();
		shadowOf(again).clickMenuItem(R.id.log_off);
		// Log off removes the stored user id and also stops the sync service.
		assertNull(prefs().getString(map.getString(R.string.prefs_userid), null));
		assertEquals(RemoteDataSyncService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		run.serviceStopped();
		// With no stored user, the next launch starts SigninActivity for a result.
		run.startedForResult(run.launch().get(), SigninActivity.class);
	}

	@Test
	public void recreationKeepsUserScreenAndListsAndOldSettingsMigrate() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit()
				.putString(app.getString(R.string.prefs_userid), "DISPATCH")
				.putString(app.getString(R.string.prefs_password), "fleet123")
				.putLong(app.getString(R.string.prefs_company_location_id), 1001).commit();
		controller = run.launch();
		map = controller.get();
		googleMap = AppRun.googleMap(map);
		AppRun.await("the stored user's vehicles", () -> visibleMarkers() == 10);
		assertEquals("fleet123", prefs().getString(app.getString(R.string.prefs_password), null));

		ListView drawer = (ListView) map.findViewById(R.id.left_drawer);
		// Six drawer rows are this user's features.
		AppRun.await("the user's features", () -> AppRun.rows(drawer).size() == 6);
		shadowOf(drawer).performItemClick(AppRun.rows(drawer).indexOf(map.getString(R.string.drawer_option_messaging)));
		// Rebuilding the activity must keep the messaging screen's title and a drawer that still
		// lists video.
		map = controller.recreate().get();
		assertEquals(map.getString(R.string.drawer_option_messaging), map.getActionBar().getTitle().toString());
		assertTrue(AppRun.rows((ListView) map.findViewById(R.id.left_drawer)).contains(map.getString(R.string.drawer_option_video)));
		assertFalse(map.isFinishing());
	}
}
