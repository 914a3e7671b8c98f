/*
 * Opens the video screen from the drawer and checks it for a user who has the video viewer. The
 * tests cover the recent-video vehicle list, drilling from a vehicle into its rows for a date, a
 * date row that opens nothing more, and a user without the feature. Each test signs in through the
 * AppRun fixture.
 */
package dorlaren.mobile.tds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorlaren.mobile.tds.backend.shared.AssetVideoAvailability;
import dorlaren.mobile.tds.backend.shared.AssetVideoAvailabilityForDate;

/** Job 13: video availability for a user with the video viewer. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	private AppRun run;

	@Before
	public void setUp() throws Exception {
		run = new AppRun();
	}

	@After
	public void tearDown() throws Exception {
		run.stop();
	}

	/**
	 * Clicks the drawer's video row, waits for the availability fragment, and returns its list
	 * once that list has at least one row.
	 */
	private ListView videoList(MapActivity map) {
		ListView drawer = (ListView) map.findViewById(R.id.left_drawer);
		shadowOf(drawer).performItemClick(AppRun.rows(drawer).indexOf(map.getString(R.string.drawer_option_video)));
		AppRun.await("the video screen", () -> map.getFragmentManager().findFragmentByTag("AssetVideoAvailabilityFragment") != null);
		ListView list = map.getFragmentManager().findFragmentByTag("AssetVideoAvailabilityFragment").getView().findViewById(android.R.id.list);
		AppRun.await("video rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void listsTheVehiclesWithVideoInTheLast30Days() {
		ListView list = videoList(run.signedIn("dispatch", "fleet123"));
		// Uses 31 days to allow one day of margin: 31 × 24 × 3600 × 1000 = 2,678,400,000 ms before
		// now.
		long monthAgo = System.currentTimeMillis() - 31L * 24 * 3600 * 1000;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			AssetVideoAvailability row = (AssetVideoAvailability) list.getAdapter().getItem(i);
			// Only these vehicle names may appear, and the name is the assertion message so a
			// wrong row is easy to spot.
			assertTrue(row.getName(), row.getName().matches("(Truck|Reefer) 1[124]"));
			assertTrue(row.getVideoDate().getTime() > monthAgo);
		}
	}

	@Test
	public void aRowOpensThatVehiclesRowsForThatDate() {
		ListView list = videoList(run.signedIn("dispatch", "fleet123"));
		AssetVideoAvailability picked = (AssetVideoAvailability) list.getAdapter().getItem(0);
		shadowOf(list).performItemClick(0);
		// The same ListView switches to date rows, which is why the item type is what gets
		// awaited.
		AppRun.await("rows for the date", () -> list.getAdapter().getItem(0) instanceof AssetVideoAvailabilityForDate);
		// This is the pattern the row is expected to display, with a 12-hour clock and an AM/PM
		// marker.
		SimpleDateFormat shown = new SimpleDateFormat("MM/dd/yyyy hh:mm aaa");
		Set<String> times = new HashSet<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			AssetVideoAvailabilityForDate row = (AssetVideoAvailabilityForDate) list.getAdapter().getItem(i);
			assertEquals(picked.getObjectid(), row.getAssetId());
			assertTrue(row.getCamera().matches("Road|Cabin"));
			// Each row shows the start of its own video hour.
			TextView time = list.getAdapter().getView(i, null, list).findViewById(R.id.videoDate);
			assertEquals(shown.format(new Date(row.getEpochStart())), time.getText().toString());
			times.add(time.getText().toString());
		}
		// At least two different times show that the rows do not all display one shared time.
		assertTrue("rows of different hours show different times", times.size() > 1);
	}

	@Test
	public void aDateRowDrillsNoFurther() {
		MapActivity map = run.signedIn("dispatch", "fleet123");
		ListView list = videoList(map);
		shadowOf(list).performItemClick(0);
		AppRun.await("rows for the date", () -> list.getAdapter().getItem(0) instanceof AssetVideoAvailabilityForDate);
		String shown = firstRow(list);
		ViewGroup loading = map.findViewById(R.id.loadingHolder);
		shadowOf(list).performItemClick(1);
		// Once no load is pending, an unchanged first row shows that the click started nothing.
		AppRun.await("no load pending", () -> loading.getChildCount() == 0);
		assertEquals(shown, firstRow(list));
	}

	/**
	 * Describes the first date row by its asset id and start time, so two snapshots can be
	 * compared.
	 */
	private static String firstRow(ListView list) {
		AssetVideoAvailabilityForDate row = (AssetVideoAvailabilityForDate) list.getAdapter().getItem(0);
		return "asset " + row.getAssetId() + " at " + new Date(row.getEpochStart());
	}

	@Test
	public void aUserWithoutTheVideoViewerHasNoEntry() {
		MapActivity map = run.signedIn("viewer", "route456");
		ListView drawer = (ListView) map.findViewById(R.id.left_drawer);
		// Waits for more than one drawer row so the features have loaded before checking that
		// video is absent.
		AppRun.await("the user's features", () -> AppRun.rows(drawer).size() > 1);
		assertFalse(AppRun.rows(drawer).contains(map.getString(R.string.drawer_option_video)));
	}
}
