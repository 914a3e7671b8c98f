/*
 * Opens TDS monitors from the drawer and checks how alerts are grouped, how an alert is edited,
 * saved and then read back from the server, and the viewer user who cannot open alerts. It also
 * uses reflection to read which data the sync service is focused on. Views are looked up again on
 * every poll, because reloading can replace them.
 */
package dorlaren.mobile.tds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorlaren.mobile.tds.backend.services.RemoteDataSyncService;
import dorlaren.mobile.tds.backend.shared.Alert;
import dorlaren.mobile.tds.backend.shared.TDSMonitorGroup;

/** Job 11: the drawer's TDS monitors, and editing an alert with the alert log. */
@RunWith(RobolectricTestRunner.class)
public class TDSMonitorsTest {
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
	 * Waits until the group list exists, has an adapter, and holds the given number of groups,
	 * then returns that adapter. The view is looked up on every poll because it may be absent or
	 * replaced.
	 */
	private static ExpandableListAdapter monitors(MapActivity map, int groups) {
		AppRun.await("the monitor groups", () -> {
			ExpandableListView list = (ExpandableListView) map.findViewById(R.id.groupList);
			return list != null && list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == groups;
		});
		return ((ExpandableListView) map.findViewById(R.id.groupList)).getExpandableListAdapter();
	}

	/**
	 * Builds a fresh child row with a null convertView, so the row reflects the adapter's current
	 * data, not a recycled view.
	 */
	private static View alertRow(MapActivity map, ExpandableListAdapter adapter, int group, int child) {
		return adapter.getChildView(group, child, false, null, (ExpandableListView) map.findViewById(R.id.groupList));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void groupsByPriorityAndAnEditedAlertIsSavedAndReloaded() {
		MapActivity map = run.signedIn("dispatch", "fleet123");
		AppRun.drawer(map, R.string.drawer_option_tds_monitors);
		ExpandableListAdapter adapter = monitors(map, 3);
		List<String> groups = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// Each entry is a group name followed by its child count, such as "Speeding 2".
			groups.add(((TDSMonitorGroup) adapter.getGroup(i)).getName() + " " + adapter.getChildrenCount(i));
		}
		assertEquals("[Speeding 2, Excessive Idle 2, No Communication 1]", groups.toString());

		alertRow(map, adapter, 0, 0).performClick();
		AppRun.await("the alert editor", () -> map.getFragmentManager().findFragmentByTag("edit_alert_fragment") != null);
		DialogFragment edit = (DialogFragment) map.getFragmentManager().findFragmentByTag("edit_alert_fragment");
		// The root view of one dialog field gives access to every field and button in the editor.
		View editor = edit.getDialog().findViewById(R.id.alertAsset).getRootView();
		assertEquals("Truck 11 Alex Moreno 401 N Wells St, Chicago, IL Speed 71 mph in a 55 mph zone", text(editor, R.id.alertAsset) + " "
				+ text(editor, R.id.alertDriver) + " " + text(editor, R.id.alertLocation) + " " + text(editor, R.id.alertMessage));
		((Spinner) editor.findViewById(R.id.alertStatusSpinner)).setSelection(1);
		((TextView) editor.findViewById(R.id.alertResolution)).setText("Driver warned");
		shadowOf(Looper.getMainLooper()).idle(); // the spinner reports its pick
		// Saving should reload the alerts from the server.
		editor.findViewById(R.id.alertEditSave).performClick();

		// The adapter is fetched again on each poll because the reload can replace it, and the row
		// text ends with the new status.
		AppRun.await("the reloaded alert", () -> text(alertRow(map, monitors(map, 3), 0, 0), R.id.message).endsWith("[Resolved]"));
		alertRow(map, monitors(map, 3), 0, 0).performClick();
		// A new editor fragment, not the old instance, shows that the alert was loaded again.
		AppRun.await("the saved alert loaded again", () -> map.getFragmentManager().findFragmentByTag("edit_alert_fragment") != null
				&& map.getFragmentManager().findFragmentByTag("edit_alert_fragment") != edit);
		// The editor gets its alert through its arguments, so the saved status and resolution can
		// be read there.
		Alert saved = map.getFragmentManager().findFragmentByTag("edit_alert_fragment").getArguments().getParcelable("alert");
		assertEquals("Resolved Driver warned", saved.getStatus() + " " + saved.getResolution());
	}

	@Test
	public void withoutTheAlertLogAlertsDoNotOpenAndRefreshReloads() {
		MapActivity map = run.signedIn("viewer", "route456");
		AppRun.drawer(map, R.string.drawer_option_tds_monitors);
		ExpandableListAdapter adapter = monitors(map, 2);
		// Keeps the current group object so the reload can be detected by identity.
		Object shown = adapter.getGroup(0);
		View row = alertRow(map, adapter, 0, 0);
		// Without the alert log, the edit image is invisible and the row has no click handler, so
		// performClick returns false.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.editImageHolder).getVisibility());
		assertFalse(row.performClick());

		AppRun.menu(map, R.id.mail_refresh);
		// The same adapter is kept across the refresh, but its group objects are replaced.
		AppRun.await("the reloaded groups", () -> adapter.getGroup(0) != shown);
		assertEquals("Speeding", ((TDSMonitorGroup) adapter.getGroup(0)).getName());
		assertNull(map.getFragmentManager().findFragmentByTag("edit_alert_fragment"));
	}

	@Test
	public void backOnTheMapTheServiceTurnsToTheVehiclesAgain() throws Exception {
		MapActivity map = run.signedIn("dispatch", "fleet123");
		// focusData is private, so it is read through reflection.
		java.lang.reflect.Field focus = RemoteDataSyncService.class.getDeclaredField("focusData");
		focus.setAccessible(true);
		AppRun.drawer(map, R.string.drawer_option_tds_monitors);
		monitors(map, 3);
		// With the monitors screen showing, the service focuses on monitor data.
		assertEquals(RemoteDataSyncService.TDS_MONITORS_DATA, focus.getInt(run.service));
		AppRun.drawer(map, R.string.drawer_option_map);
		// Going back to the map switches the service's focus back to vehicle data.
		assertEquals(RemoteDataSyncService.ASSET_DATA, focus.getInt(run.service));
	}
}
