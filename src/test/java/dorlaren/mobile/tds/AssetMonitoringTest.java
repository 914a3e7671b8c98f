/*
 * Robolectric test that signs in, opens the asset monitoring table from the drawer and checks its
 * rows. It waits for five rows, then checks the width of one row and its first six cells.
 */
package dorlaren.mobile.tds;

import static org.junit.Assert.assertEquals;

import android.app.ListFragment;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the drawer's asset monitoring table of the location's vehicles. */
@RunWith(RobolectricTestRunner.class)
public class AssetMonitoringTest {
	private AppRun run;

	@Before
	public void setUp() throws Exception {
		run = new AppRun();
	}

	@After
	public void tearDown() throws Exception {
		run.stop();
	}

	@Test
	public void theTableListsTheLocationsVehiclesInThirteenColumns() {
		MapActivity map = run.signedIn("dispatch", "fleet123");
		AppRun.drawer(map, R.string.drawer_option_asset_monitoring);
		ListFragment table = (ListFragment) map.getFragmentManager().findFragmentByTag("AssetMonitoringFragment2");
		AppRun.await("the table's rows", () -> table.getListAdapter() != null && table.getListAdapter().getCount() == 5);
		ListAdapter rows = table.getListAdapter();
		// Each adapter item is one row as a String array.
		String[] row = (String[]) rows.getItem(1);
		assertEquals(13, row.length);
		// Only the first six of the thirteen cells are compared; copyOf cuts the array to that
		// length.
		assertEquals("[Truck 12, 500 W Harrison St, Chicago, IL, Chicago Depot Yard, Jordan Lee, Idling]",
				java.util.Arrays.toString(java.util.Arrays.copyOf(row, 6)));
	}
}
