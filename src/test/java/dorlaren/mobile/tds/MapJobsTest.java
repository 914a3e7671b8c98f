/*
 * Exercises the map screen under Robolectric against the run that AppRun provides. Each test
 * stores a signed-in user in the default shared preferences and launches MapActivity. It then
 * waits for the vehicle markers and works the menu, marker taps, search dialogs and history
 * playback, checking the GoogleMap state, dialog texts and saved preferences. Dialogs are reached
 * by fragment tag through dialog(), which waits for the fragment and then runs the main looper so
 * its dialog exists. Vehicle markers are told apart from their labels by being flat.
 */
package dorlaren.mobile.tds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import dorlaren.mobile.tds.fragment.MobileMapFragment;

/** Jobs 3 to 6 from a stored user's start: the vehicle map, details, search and history. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	/**
	 * Created anew in setUp and stopped in tearDown, so each test works against its own run.
	 */
	private AppRun run;
	/**
	 * Set by launch; after controller.recreate() both this and googleMap must be reassigned,
	 * because recreation yields a new activity instance with its own map.
	 */
	private MapActivity map;
	private GoogleMap googleMap;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() throws Exception {
		run = new AppRun();
		// The user id, password and company location are written before any launch, so the
		// activity starts as this stored user; tests that need more preferences add them before
		// calling launch.
		prefs.edit().putString(app.getString(R.string.prefs_userid), "DISPATCH")
				.putString(app.getString(R.string.prefs_password), "fleet123")
				.putLong(app.getString(R.string.prefs_company_location_id), 1001).commit();
	}

	@After
	public void tearDown() throws Exception {
		run.stop();
	}

	/** Launches with the stored user and waits for its vehicles (a marker and a label each). */
	private ActivityController<MapActivity> launch(int markers) {
		// The expected count includes labels: 10 means five vehicles, each with a flat marker and
		// a non-flat label, as the first test counts.
		ActivityController<MapActivity> controller = run.launch();
		map = controller.get();
		googleMap = AppRun.googleMap(map);
		// The wait is for an exact count, so the caller only continues once every vehicle and
		// label has been drawn.
		AppRun.await("vehicle markers", () -> googleMap.getMarkers().size() == markers);
		return controller;
	}

	private Marker markerAt(double lat, double lon) {
		for (Marker m : googleMap.getMarkers()) {
			// Only flat markers are vehicles, so a label is never returned; the LatLng comparison
			// is exact, and null comes back when no vehicle sits at precisely that point.
			if (m.isFlat() && m.getPosition().equals(new LatLng(lat, lon))) {
				return m;
			}
		}
		return null;
	}

	private <T extends DialogFragment> T dialog(String tag) {
		// The fragment can be added before its dialog is built; idling the main looper afterwards
		// runs the pending work so getDialog() and its views can be used.
		AppRun.await("dialog " + tag, () -> map.getFragmentManager().findFragmentByTag(tag) != null);
		shadowOf(Looper.getMainLooper()).idle();
		// Unchecked cast: a tag whose fragment is not the caller's type fails with
		// ClassCastException where the result is assigned.
		return (T) map.getFragmentManager().findFragmentByTag(tag);
	}

	private static String text(DialogFragment fragment, int id) {
		// Throws if the id is missing from the dialog or is not a TextView, which makes a wrong
		// layout fail loudly.
		return ((TextView) fragment.getDialog().findViewById(id)).getText().toString();
	}

	private MobileMapFragment mapFragment() {
		// Null until the map fragment has been added, which is why the waits after a recreation
		// test it for null first.
		return (MobileMapFragment) map.getFragmentManager().findFragmentByTag("MapFragment");
	}

	@Test
	public void vehiclesAndGeoAreasAreShownHomeZoomsAndTheMapMenuAndCameraAreKept() {
		// With the geo-area layer preference on, the three areas are drawn as polygons alongside
		// the vehicles.
		prefs.edit().putBoolean(app.getString(R.string.prefs_geoarea_layer), true).commit();
		ActivityController<MapActivity> controller = launch(10);
		AppRun.await("geo areas", () -> googleMap.getPolygons().size() == 3);
		// Non-flat markers are labels: 5 of the 10, leaving 5 flat vehicle markers.
		int labels = 0;
		for (Marker m : googleMap.getMarkers()) {
			labels += m.isFlat() ? 0 : 1;
		}
		assertEquals(5, labels);

		shadowOf(map).clickMenuItem(R.id.home_menu);
		LatLng home = googleMap.getCameraPosition().target;
		assertEquals(41.88, home.latitude, 1e-6);
		assertEquals(-87.6485, home.longitude, 1e-6);
		assertTrue(googleMap.getCameraPosition().zoom > 7);

		// The map's own menu: satellite, traffic and 3D buildings.
		shadowOf(map).clickMenuItem(3);
		shadowOf(map).clickMenuItem(1);
		shadowOf(map).clickMenuItem(6);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap.getMapType());
		assertTrue(googleMap.isTrafficEnabled());
		assertTrue(googleMap.isBuildingsEnabled());
		// The stored type 2 is the value of GoogleMap.MAP_TYPE_SATELLITE; the default of 1 passed
		// to getInt would fail the check if nothing had been saved.
		assertEquals(2, prefs.getInt(app.getString(R.string.prefs_google_map_type), 1));
		assertTrue(prefs.getBoolean(app.getString(R.string.prefs_google_traffic), false));
		assertTrue(prefs.getBoolean(app.getString(R.string.prefs_google_3D_buildings), false));

		// Pausing is what stores the camera: the centre as integer millionths of a degree, so
		// 41.88 becomes 41880000 and -87.6485 becomes -87648500, with a delta of 1 for rounding;
		// the zoom is compared with the camera zoom truncated to int.
		controller.pause();
		assertEquals(41880000, prefs.getInt(app.getString(R.string.prefs_center_lat), 0), 1);
		assertEquals(-87648500, prefs.getInt(app.getString(R.string.prefs_center_lon), 0), 1);
		assertEquals((int) googleMap.getCameraPosition().zoom, prefs.getInt(app.getString(R.string.prefs_zoom_level), 0));
	}

	@Test
	public void aRefreshAsksForChangesOnlyAndTheMarkersFollowTheAnswer() {
		launch(10);
		// The markers are captured before the refresh so the later checks show the same Marker
		// objects being moved rather than replaced.
		Marker truck11 = markerAt(41.8905, -87.6354);
		Marker truck12 = markerAt(41.8795, -87.6398);
		// Only truck 11's position changes on the server; truck 12 keeping its place and the count
		// staying at 10 show that the refresh applied just that change.
		run.server.report(11, 41.9, -87.64);
		shadowOf(map).clickMenuItem(R.id.mail_refresh);
		AppRun.await("truck 11 moved", () -> truck11.getPosition().equals(new LatLng(41.9, -87.64)));
		assertEquals(new LatLng(41.8795, -87.6398), truck12.getPosition());
		assertEquals(10, googleMap.getMarkers().size());
	}

	@Test
	public void aFilteredAssetGroupShowsOnlyItsVehicles() {
		// Asset group 502 leaves two vehicles, hence four markers with their labels.
		prefs.edit().putLong(app.getString(R.string.prefs_asset_group_id), 502).commit();
		launch(4);
		assertTrue(markerAt(41.8795, -87.6398) != null);
		assertTrue(markerAt(41.85, -87.65) != null);
	}

	@Test
	public void aSavedFilterAppliesAtTheStart() {
		// The saved status filter "Moving" leaves two vehicles; they are not the same pair as in
		// the asset-group test.
		prefs.edit().putString(app.getString(R.string.prefs_asset_filters_status), "Moving").commit();
		launch(4);
		assertTrue(markerAt(41.8905, -87.6354) != null);
		assertTrue(markerAt(41.85, -87.65) != null);
	}

	@Test
	public void aSavedScreenOpensOverTheMapWhichKeepsItsMenuBack() {
		// The stored drawer selection names messaging, so its fragment is opened over the map
		// fragment at start.
		prefs.edit().putString(app.getString(R.string.current_drawer_selection), app.getString(R.string.drawer_option_messaging)).commit();
		map = run.launch().get();
		AppRun.await("messaging over the map", () -> mapFragment() != null && map.getFragmentManager().findFragmentByTag("MessagingFragment") != null);
		// Calling the map fragment's onCreateOptionsMenu on an empty RoboMenu checks that it adds
		// no items while messaging covers it.
		RoboMenu menu = new RoboMenu(map);
		mapFragment().onCreateOptionsMenu(menu, map.getMenuInflater());
		assertEquals(0, menu.size());
	}

	@Test
	public void aMarkerTapShowsTheVehiclesDetailsWhoseButtonsStartHistoryAndMessage() {
		launch(10);
		// The vehicle at 41.85, -87.65 is Reefer 14, whose details dialog fields are checked
		// below.
		googleMap.performMarkerClick(markerAt(41.85, -87.65));
		DialogFragment details = dialog("asset_details");
		assertEquals("Reefer 14", text(details, R.id.name));
		assertTrue(text(details, R.id.status).startsWith("Moving"));
		assertEquals("2200 S Canal St, Chicago, IL", text(details, R.id.streetLocation));
		assertEquals("Morgan Diaz (Riley Chen signed in)", text(details, R.id.driver));
		assertEquals("4", text(details, R.id.stops));

		details.getDialog().findViewById(R.id.history).performClick();
		AppRun.await("the last hour's history", () -> mapFragment().hasAssetHistory());
		// 12000 is twice the 6000 that the 30-minute window gives in the history test, matching
		// the one-hour span the History button uses.
		assertEquals(12000, mapFragment().getDuration());

		// The details are opened again for the Message button; the message dialog's spinner must
		// start on the vehicle whose details it came from.
		googleMap.performMarkerClick(markerAt(41.85, -87.65));
		dialog("asset_details").getDialog().findViewById(R.id.message).performClick();
		DialogFragment message = dialog("asset_message");
		Spinner spinner = (Spinner) message.getDialog().findViewById(R.id.assetSpinner);
		assertEquals("Reefer 14", spinner.getSelectedItem());
	}

	@Test
	public void searchOffersAssetsAndGeoAreasAndZoomsToThePick() {
		prefs.edit().putBoolean(app.getString(R.string.prefs_geoarea_layer), true).commit();
		launch(10);
		AppRun.await("geo areas", () -> googleMap.getPolygons().size() == 3);
		shadowOf(map).clickMenuItem(R.id.search_menu);
		// With the geo-area layer on, search first asks what to look for; item 1 leads to the
		// geo-area list, and item 2 there moves the camera to 41.85, -87.65.
		DialogFragment types = dialog("search_types");
		shadowOf((AlertDialog) types.getDialog()).clickOnItem(1);
		DialogFragment areas = dialog("geoarea_search");
		shadowOf((AlertDialog) areas.getDialog()).clickOnItem(2);
		assertEquals(41.85, googleMap.getCameraPosition().target.latitude, 1e-6);
		assertEquals(-87.65, googleMap.getCameraPosition().target.longitude, 1e-6);
	}

	@Test
	public void theGeoAreaPickerSurvivesRecreation() {
		prefs.edit().putBoolean(app.getString(R.string.prefs_geoarea_layer), true).commit();
		ActivityController<MapActivity> controller = launch(10);
		AppRun.await("geo areas", () -> googleMap.getPolygons().size() == 3);
		shadowOf(map).clickMenuItem(R.id.search_menu);
		shadowOf((AlertDialog) dialog("search_types").getDialog()).clickOnItem(1);
		dialog("geoarea_search");
		// Recreation yields a new activity and map; the geo-area dialog must come back through the
		// fragment manager with its three areas still listed, and picking one must move the new
		// map's camera.
		map = controller.recreate().get();
		googleMap = AppRun.googleMap(map);
		AlertDialog areas = (AlertDialog) dialog("geoarea_search").getDialog();
		assertTrue("the areas listed", areas.getListView() != null && areas.getListView().getCount() == 3);
		shadowOf(areas).clickOnItem(2);
		assertEquals(41.85, googleMap.getCameraPosition().target.latitude, 1e-6);
		assertEquals(-87.65, googleMap.getCameraPosition().target.longitude, 1e-6);
	}

	@Test
	public void searchWithOnlyAssetsOpensTheirListAndThePickShowsItsDetails() {
		// With the geo-area layer off, search skips the type choice and lists assets directly;
		// item 2 is Van 13, whose pick centres the camera exactly on it and opens its details.
		launch(10);
		shadowOf(map).clickMenuItem(R.id.search_menu);
		DialogFragment assets = dialog("asset_search");
		shadowOf((AlertDialog) assets.getDialog()).clickOnItem(2);
		assertEquals(new LatLng(41.91, -87.677), googleMap.getCameraPosition().target);
		assertEquals("Van 13", text(dialog("asset_details"), R.id.name));
	}

	/** Opens the history dialog from the menu and sets its start, minutes ago, in the user's zone. */
	private DialogFragment historyDialog(int minutesAgo, String minutes) {
		shadowOf(map).clickMenuItem(R.id.history_menu);
		DialogFragment history = dialog("asset_history");
		// The start is computed in the America/Chicago zone, so the picker values match that
		// zone's wall clock whatever the JVM's default zone is; Calendar.MONTH is zero-based, as
		// updateDate expects.
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"));
		start.add(Calendar.MINUTE, -minutesAgo);
		history.getDialog().findViewById(R.id.dateButton).performClick();
		((DatePickerDialog) dialog("datePicker").getDialog()).updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		// Each picker is confirmed with its positive button so the history dialog takes the chosen
		// date, and then the chosen time.
		AppRun.clickDialog(map, "datePicker", DialogInterface.BUTTON_POSITIVE);
		history.getDialog().findViewById(R.id.timeButton).performClick();
		((TimePickerDialog) dialog("timePicker").getDialog()).updateTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
		AppRun.clickDialog(map, "timePicker", DialogInterface.BUTTON_POSITIVE);
		((TextView) history.getDialog().findViewById(R.id.editMinutes)).setText(minutes);
		return history;
	}

	private MediaController playbackController() {
		// A MediaController shows in its own window rather than in the activity's content, so the
		// window manager's views are searched.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(map.getWindowManager())).getViews()) {
			MediaController found = find(v);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Depth-first search that returns the first MediaController it reaches, or null.
	 */
	private static MediaController find(View v) {
		if (v instanceof MediaController) {
			return (MediaController) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			MediaController found = find(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void historyPlaysTheVehiclesTrackInTheChosenWindowAndClearEndsIt() {
		launch(10);
		// A 30-minute window starting 30 minutes ago; the asset spinner defaults to Truck 11.
		DialogFragment history = historyDialog(30, "30");
		assertEquals("Truck 11", ((Spinner) history.getDialog().findViewById(R.id.assetSpinner)).getSelectedItem());
		history.getDialog().findViewById(R.id.play).performClick();
		// Truck 11 reported every 5 minutes: 30, 25, ... 5 minutes ago.
		AppRun.await("the track", () -> mapFragment().hasAssetHistory());
		assertEquals(6000, mapFragment().getDuration());
		MediaController controller = playbackController();
		assertTrue(controller != null && controller.isShowing());
		// The play key starts playback; the first track point adds one marker to the ten of the
		// vehicles and labels.
		controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
		AppRun.await("the first point drawn", () -> googleMap.getMarkers().size() == 11);

		// Reopening the dialog and pressing clear must drop the history, remove the track marker
		// and hide the controller; idling the looper lets that work finish before the checks.
		historyDialog(30, "30").getDialog().findViewById(R.id.clearOrCancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mapFragment().hasAssetHistory());
		assertEquals(10, googleMap.getMarkers().size());
		assertFalse(controller.isShowing());
	}

	@Test
	public void aHistoryPlayingWhenTheMapIsRecreatedIsLoadedAgain() {
		ActivityController<MapActivity> controller = launch(10);
		historyDialog(30, "30").getDialog().findViewById(R.id.play).performClick();
		AppRun.await("the track", () -> mapFragment().hasAssetHistory());
		// Recreating while a track is loaded: the new map fragment must load the same window
		// again, giving the same 6000.
		map = controller.recreate().get();
		AppRun.await("the track again", () -> mapFragment() != null && mapFragment().hasAssetHistory());
		assertEquals(6000, mapFragment().getDuration());
	}

	@Test
	public void aWindowWithoutPointsShowsNoHistoryAndTryAgainReopensTheDialog() {
		launch(10);
		// Starting 600 minutes ago with a 30-minute length covers 10 to 9.5 hours ago, a window
		// expected to hold no points; the negative button of the no-history dialog reopens the
		// history dialog.
		historyDialog(600, "30").getDialog().findViewById(R.id.play).performClick();
		dialog("noHistoryFoundDialogFragment");
		AppRun.clickDialog(map, "noHistoryFoundDialogFragment", DialogInterface.BUTTON_NEGATIVE);
		dialog("asset_history");
	}
}
