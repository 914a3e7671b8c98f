/*
 * Robolectric tests of the engine statistics screen. setUp signs in and opens the reports screen
 * from the drawer. It presses the first option until the app starts EngineStatisticsActivity with
 * the asset groups, then builds that activity from the same intent. The helpers press Refresh and
 * read the rows, pick spinner values by text, set dates through the date picker and catch the
 * viewing intents the exports start. The tests cover the totals, recreation and parcel restore,
 * the CSV and PDF contents, filters, hourly totals, an empty date range and a failed server.
 */
package dorlaren.mobile.tds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the engine statistics report from the drawer's "reports", its filters and exports. */
@RunWith(RobolectricTestRunner.class)
public class EngineStatisticsTest {
	private AppRun run;
	private ActivityController<EngineStatisticsActivity> controller;
	private EngineStatisticsActivity stats;

	@Before
	public void setUp() throws Exception {
		run = new AppRun();
		MapActivity map = run.signedIn("dispatch", "fleet123");
		ListView drawer = (ListView) map.findViewById(R.id.left_drawer);
		String reports = map.getString(R.string.drawer_option_reports);
		AppRun.await("reports in the drawer", () -> AppRun.rows(drawer).contains(reports));
		// The position is looked up by the drawer entry's text, so the drawer's order may change
		// without breaking this step.
		drawer.performItemClick(null, AppRun.rows(drawer).indexOf(reports), 0);
		// The button does nothing until the vehicles have reached the reports screen; the groups
		// come separately.
		Intent[] started = new Intent[1];
		AppRun.await("engine statistics started with the groups", () -> {
			map.findViewById(R.id.mainOption1).performClick();
			// getNextStartedActivity removes the intent it returns, so an intent without the
			// groups is dropped and the next click is checked.
			started[0] = shadowOf(map).getNextStartedActivity();
			return started[0] != null && started[0].getComponent().getClassName().equals(EngineStatisticsActivity.class.getName())
					&& started[0].getParcelableArrayExtra("assetGroups") != null;
		});
		// The activity was started with startActivity, not for a result, so it is built here from
		// the captured intent and is not registered with run.
		controller = Robolectric.buildActivity(EngineStatisticsActivity.class, started[0]).setup();
		stats = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		run.stop();
	}

	private ListView list() {
		return (ListView) stats.findViewById(android.R.id.list);
	}

	/** Presses Refresh and returns the labels (first cells) of the rows shown. */
	private List<String> report() {
		// Refresh puts a new ListView in place; keeping the old one lets the wait tell the new
		// report from the one shown before.
		ListView before = list();
		stats.findViewById(R.id.refresh).performClick();
		AppRun.await("report rows", () -> list() != before && list().getAdapter() != null);
		List<String> labels = new ArrayList<>();
		for (String[] row : rows()) {
			labels.add(row[0]);
		}
		return labels;
	}

	private List<String[]> rows() {
		List<String[]> rows = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			rows.add((String[]) list().getAdapter().getItem(i));
		}
		return rows;
	}

	private void select(int spinnerId, String name) {
		// Every item equal to name is selected in turn, so with duplicates the last one wins. A
		// name that is not listed fails only when AppRun.await times out after 60 seconds.
		Spinner spinner = (Spinner) stats.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(name)) {
				spinner.setSelection(i);
			}
		}
		AppRun.await(name + " selected", () -> spinner.getSelectedItem().equals(name));
	}

	private void pickDate(int buttonId, Calendar date) {
		stats.findViewById(buttonId).performClick();
		AppRun.await("date picker", () -> stats.getFragmentManager().findFragmentByTag("datePicker") != null);
		DialogFragment picker = (DialogFragment) stats.getFragmentManager().findFragmentByTag("datePicker");
		((DatePickerDialog) picker.getDialog()).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		// The positive button passes the date set above to the picker's listener, as a user's OK
		// would.
		AppRun.clickDialog(stats, "datePicker", DialogInterface.BUTTON_POSITIVE);
	}

	/** Picks the export menu item and returns the viewing intent it starts. */
	private Intent viewer(int menuId) {
		shadowOf(stats).clickMenuItem(menuId);
		Intent[] view = new Intent[1];
		// Started intents that are not ACTION_VIEW are removed and skipped until the viewer's
		// intent appears.
		AppRun.await("the viewing intent", () -> (view[0] = shadowOf(stats).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(view[0].getAction()));
		return view[0];
	}

	@Test
	public void refreshShowsTheLastWeeksDailyTotalsOfEveryVehicle() {
		List<String> labels = report();
		// The last row is the total. Its label counts the vehicles, with "asset" singular for one.
		assertEquals("Total (4 assets)", labels.get(labels.size() - 1));
		assertTrue(labels.containsAll(List.of("Reefer 14", "Truck 11", "Truck 12", "Van 13")));
		// The first label is a MM/dd/yyyy day, since daily totals are the default.
		assertTrue(labels.get(0).matches("\\d\\d/\\d\\d/\\d{4}"));
	}

	@Test
	public void theVehiclesAndGroupsComeInAnIntentThePlatformStarts() {
		// An intent that claims file descriptors is refused when the activity starts.
		assertFalse(stats.getIntent().hasFileDescriptors());
	}

	@Test
	public void theShownReportAndItsMessageSurviveRecreation() {
		List<String> labels = report();
		// The same controller recreates the activity; the rows must come back without another
		// Refresh.
		stats = controller.recreate().get();
		assertTrue("rows after recreation", list().getAdapter() != null);
		assertEquals(labels, rows().stream().map(row -> row[0]).collect(Collectors.toList()));

		// Two days ahead as both start and end gives a range that the next test shows holds no
		// data, so a message is shown instead of rows.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, 2);
		pickDate(R.id.startDateButton, start);
		pickDate(R.id.endDateButton, start);
		report();
		TextView message = (TextView) stats.findViewById(R.id.engineStatisticsDataMessage);
		String shown = message.getText().toString();
		stats = controller.recreate().get();
		message = (TextView) stats.findViewById(R.id.engineStatisticsDataMessage);
		assertTrue(message.isShown());
		assertEquals(shown, message.getText().toString());
	}

	@Test
	public void csvAndPdfExportsDownloadTheShownReportAndOpenIt() throws Exception {
		report();
		List<String> shown = new ArrayList<>();
		for (String[] row : rows()) {
			// Builds each expected CSV line: cells that contain a comma are quoted, then all cells
			// are joined by commas. For example, the cells "A" and "1,2" become A,"1,2".
			shown.add(Arrays.stream(row).map(cell -> cell.contains(",") ? '"' + cell + '"' : cell).collect(Collectors.joining(",")));
		}
		Intent view = viewer(R.id.csv_export_menu);
		assertEquals("text/comma-separated-values", view.getType());
		List<String> lines = Files.readAllLines(Paths.get(view.getData().getPath()));
		// The file's first line is skipped as the header; every other line must equal a shown row.
		assertEquals(shown, lines.subList(1, lines.size()));

		view = viewer(R.id.pdf_export_menu);
		assertEquals("application/pdf", view.getType());
		// PDF literal strings escape parentheses with a backslash, so the total's label appears as
		// (Total \(4 assets\) in the file.
		String pdf = new String(Files.readAllBytes(Paths.get(view.getData().getPath())), "US-ASCII");
		assertTrue(pdf.startsWith("%PDF") && pdf.contains("(Total \\(4 assets\\)"));
	}

	@Test
	public void oneVehicleOrAGroup() {
		select(R.id.assetSpinner, "Truck 11");
		List<String> labels = report();
		// Only the last two labels are compared: the one vehicle's row and the total.
		assertEquals(List.of("Truck 11", "Total (1 asset)"), labels.subList(labels.size() - 2, labels.size()));

		// The vehicle pick goes back to All first, so only the group narrows the next report.
		select(R.id.assetSpinner, "All");
		select(R.id.assetGroupSpinner, "Refrigerated");
		labels = report();
		assertTrue(labels.containsAll(List.of("Reefer 14", "Truck 12", "Total (2 assets)")));
		assertFalse(labels.contains("Truck 11"));
	}

	@Test
	public void hourlyInsteadOfDailyTotals() {
		select(R.id.assetSpinner, "Truck 11");
		((CheckBox) stats.findViewById(R.id.dailyTotalsCheckbox)).setChecked(false);
		// With daily totals off and hourly totals not yet on, the report has just the vehicle's
		// row and the total.
		assertEquals(List.of("Truck 11", "Total (1 asset)"), report());

		((CheckBox) stats.findViewById(R.id.hourlyTotalsCheckbox)).setChecked(true);
		List<String> labels = report();
		assertTrue(labels.size() > 2);
		// The last two labels, the vehicle row and the total, are left out; every label before
		// them is an hour.
		for (String label : labels.subList(0, labels.size() - 2)) {
			assertTrue(label, label.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:00 [AP]M"));
		}
	}

	@Test
	public void aRangeWithNoDataShowsItsMessage() {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, 2);
		Calendar end = (Calendar) start.clone();
		// Both dates are in the future, so the range holds no recorded data.
		end.add(Calendar.DAY_OF_MONTH, 3);
		pickDate(R.id.startDateButton, start);
		pickDate(R.id.endDateButton, end);
		// Same format as the date labels, so the strings can be compared with the screen and the
		// message.
		String from = new SimpleDateFormat("MM/dd/yyyy").format(start.getTime());
		String to = new SimpleDateFormat("MM/dd/yyyy").format(end.getTime());
		assertEquals(to, ((TextView) stats.findViewById(R.id.endDateText)).getText().toString());

		assertEquals(List.of(), report());
		assertEquals("No engine statistics were recorded for all assets of Chicago Depot from " + from + " to " + to + ".",
				((TextView) stats.findViewById(R.id.engineStatisticsDataMessage)).getText().toString());
	}

	@Test
	public void aScreenRestoredFromItsParcelKeepsTheGroupsAndVehiclesOfItsFilters() {
		report();
		Bundle saved = new Bundle();
		// The activity pauses and stops before saving, as it would before being killed.
		controller.pause().stop().saveInstanceState(saved);
		Parcel parcel = Parcel.obtain();
		// Writing the Bundle to a Parcel and reading it back makes its Parcelable contents really
		// go through serialization, so restoring cannot reuse the saved objects.
		saved.writeToParcel(parcel, 0);
		// Rewinds to the start so readBundle reads what was just written.
		parcel.setDataPosition(0);
		stats = Robolectric.buildActivity(EngineStatisticsActivity.class, stats.getIntent())
				.setup(parcel.readBundle(EngineStatisticsActivity.class.getClassLoader())).get();
		// The filters, hidden and shown again, are built from the restored lists.
		shadowOf(stats).clickMenuItem(R.id.filter_menu);
		shadowOf(stats).clickMenuItem(R.id.filter_menu);
		shadowOf(Looper.getMainLooper()).idle();
		// Both spinners must list entries taken from the restored groups and vehicles.
		assertEquals("Refrigerated", ((Spinner) stats.findViewById(R.id.assetGroupSpinner)).getItemAtPosition(2));
		assertEquals("Truck 11", ((Spinner) stats.findViewById(R.id.assetSpinner)).getItemAtPosition(1));
	}

	@Test
	public void aReportTheServerFailsEndsTheLoadingAndSaysSo() {
		// With the server stopped, the report request fails.
		run.server.stop();
		stats.findViewById(R.id.refresh).performClick();
		ViewGroup loading = (ViewGroup) stats.findViewById(R.id.loadingHolder);
		// An empty loadingHolder means the loading view was removed after the failure, and the
		// toast says the report failed.
		AppRun.await("the failure shown", () -> loading.getChildCount() == 0
				&& "The report could not be loaded".equals(ShadowToast.getTextOfLatestToast()));
	}
}
