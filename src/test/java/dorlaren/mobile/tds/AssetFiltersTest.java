/*
 * Robolectric tests that drive the filters dialog from the map's options menu. They check the
 * effect on the map's markers, on the asset monitoring table's rows and on the saved status
 * preference. Each test signs in through AppRun and waits for the full set of markers before
 * filtering. filter() fills the dialog's spinners by position and presses Apply, or presses Reset
 * when given no positions. awaitRows polls until the table's vehicle names match.
 */
package dorlaren.mobile.tds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.app.ListFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;

import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the filter menu narrows the vehicles on the map and in the table; Reset shows them all. */
@RunWith(RobolectricTestRunner.class)
public class AssetFiltersTest {
	/**
	 * Order of the spinners; the n-th argument to filter() sets the n-th entry here.
	 */
	private static final int[] SPINNERS = {R.id.statusSpinner, R.id.idleTimeSpinner, R.id.runTimeSpinner, R.id.stopsSpinner, R.id.openAlertsSpinner};
	private AppRun run;
	private MapActivity map;
	private GoogleMap googleMap;

	@Before
	public void setUp() throws Exception {
		run = new AppRun();
		map = run.signedIn("dispatch", "fleet123");
		googleMap = AppRun.googleMap(map);
		// Ten markers is the unfiltered map. The later waits count two markers per vehicle: four
		// for two vehicles.
		AppRun.await("all vehicles", () -> googleMap.getMarkers().size() == 10);
	}

	@After
	public void tearDown() throws Exception {
		run.stop();
	}

	/** Opens the filter menu; with positions, picks one per spinner and presses Apply, else Reset. */
	private void filter(int... positions) {
		AppRun.menu(map, R.id.filter_menu);
		AppRun.await("the filters dialog", () -> map.getFragmentManager().findFragmentByTag("asset_filters") != null);
		// getRootView goes up from the Apply button to the top of the dialog's view tree, so every
		// spinner can then be found from one view.
		View dialog = ((DialogFragment) map.getFragmentManager().findFragmentByTag("asset_filters")).getDialog().findViewById(R.id.apply).getRootView();
		for (int i = 0; i < positions.length; i++) {
			((Spinner) dialog.findViewById(SPINNERS[i])).setSelection(positions[i]);
		}
		// Runs the spinners' selection callbacks before the button press reads them.
		shadowOf(Looper.getMainLooper()).idle(); // the spinners report their picks
		// An empty positions array means Reset; any picks mean Apply.
		dialog.findViewById(positions.length > 0 ? R.id.apply : R.id.reset).performClick();
		// The dialog's fragment is gone once the dialog has closed, so later steps never act on a
		// half-closed dialog.
		AppRun.await("the dialog closed", () -> map.getFragmentManager().findFragmentByTag("asset_filters") == null);
	}

	/** Waits until the asset monitoring table lists just these vehicles. */
	private void awaitRows(String names) {
		ListFragment table = (ListFragment) map.getFragmentManager().findFragmentByTag("AssetMonitoringFragment2");
		AppRun.await("rows " + names, () -> {
			Set<String> rows = new TreeSet<>();
			// The adapter may not exist yet while the table loads; the null check keeps polling
			// instead of throwing.
			for (int i = 0; table.getListAdapter() != null && i < table.getListAdapter().getCount(); i++) {
				rows.add(((String[]) table.getListAdapter().getItem(i))[0]);
			}
			// TreeSet sorts the names, so the result does not depend on row order. Its toString
			// gives the "[a, b]" form the callers pass.
			return rows.toString().equals(names);
		});
	}

	@Test
	public void aStatusFilterNarrowsMapAndTableIsKeptAndResetShowsAll() {
		// Position 5 of the status spinner is the pick that the next assertion shows saved as
		// "Moving".
		filter(5, 0, 0, 0, 0);
		AppRun.await("two vehicles on the map", () -> googleMap.getMarkers().size() == 4);
		assertEquals("Moving", PreferenceManager.getDefaultSharedPreferences(map).getString(map.getString(R.string.prefs_asset_filters_status), null));
		AppRun.drawer(map, R.string.drawer_option_asset_monitoring);
		awaitRows("[Reefer 14, Truck 11]");

		// No arguments means Reset, which restores all five rows and all ten markers.
		filter();
		awaitRows("[Reefer 14, Truck 11, Truck 12, Van 13, Van 15]");
		AppRun.await("all vehicles on the map", () -> googleMap.getMarkers().size() == 10);
	}

	@Test
	public void idleRunStopsAndOpenAlertFiltersEachNarrowTheTable() {
		AppRun.drawer(map, R.string.drawer_option_asset_monitoring);
		// Each call sets all five spinners, so every step tests one filter alone; picks from
		// earlier steps do not add up.
		filter(0, 2, 0, 0, 0);
		awaitRows("[Truck 11, Truck 12]");
		filter(0, 0, 3, 0, 0);
		awaitRows("[Reefer 14, Truck 11, Truck 12]");
		filter(0, 0, 0, 1, 0);
		awaitRows("[Van 15]");
		filter(0, 0, 0, 0, 1);
		awaitRows("[Van 13]");
	}
}
