/*
 * Tests messaging on a MapActivity signed in through AppRun: the message dialog opened from the
 * options menu or from a vehicle's details, the threads list in the drawer's messaging fragment,
 * and the MessageHistoryActivity conversation that a thread opens. Rows are compared as strings
 * built by texts(), which joins the visible TextViews of a row, each followed by "|". Robolectric
 * records started activities instead of running them, so conversation() builds
 * MessageHistoryActivity from the map's next started intent. Every test begins once the ten
 * markers of five vehicles and their labels are drawn.
 */
package dorlaren.mobile.tds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import dorlaren.mobile.tds.backend.shared.ValidUser;

/** Jobs 7 and 8: the message dialog sends to a vehicle; the threads screen opens a vehicle's conversation. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
	private AppRun run;
	private MapActivity map;
	private GoogleMap googleMap;

	@Before
	public void setUp() throws Exception {
		run = new AppRun();
		// Signs in with a lower-case id; the recreation test expects the stored user id
		// "DISPATCH".
		map = run.signedIn("dispatch", "fleet123");
		googleMap = AppRun.googleMap(map);
		AppRun.await("vehicle markers", () -> googleMap.getMarkers().size() == 10);
	}

	@After
	public void tearDown() throws Exception {
		run.stop();
	}

	/** Drawer "messaging" once its threads have come. */
	private ListView threads() {
		((ListView) map.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
		AppRun.await("threads", () -> map.getFragmentManager().findFragmentByTag("MessagingFragment") != null
				&& ((ListFragment) map.getFragmentManager().findFragmentByTag("MessagingFragment")).getListAdapter() != null);
		return ((ListFragment) map.getFragmentManager().findFragmentByTag("MessagingFragment")).getListView();
	}

	/** The shown texts of a row, each followed by "|". */
	private static String row(ListView list, int position) {
		// A null convertView makes the adapter inflate a fresh row, so each call reflects the
		// adapter's current data.
		return texts(list.getAdapter().getView(position, null, list));
	}

	private static String texts(View v) {
		// Hidden or gone TextViews add nothing, and neither do leaves that are not TextViews, so
		// the patterns below see only the visible fields.
		if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "|" : "";
		StringBuilder s = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	private Dialog messageDialog() {
		AppRun.await("message dialog", () -> map.getFragmentManager().findFragmentByTag("asset_message") != null);
		return ((DialogFragment) map.getFragmentManager().findFragmentByTag("asset_message")).getDialog();
	}

	/** Taps a thread and starts the conversation it asks for, once loaded. */
	private ListView conversation(ListView threads, int position) {
		// The tap only records an intent; the activity is then built from it, and setup() runs its
		// lifecycle up to visible.
		threads.performItemClick(null, position, position);
		MessageHistoryActivity history = Robolectric.buildActivity(MessageHistoryActivity.class,
				shadowOf(map).getNextStartedActivity()).setup().get();
		ListView list = (ListView) history.findViewById(android.R.id.list);
		AppRun.await("conversation", () -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void theMessageMenuSendsToTheChosenVehicleAndTheThreadsReloadWithIt() {
		ListView threads = threads();
		RoboMenu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.message_menu);
		assertTrue(item.isVisible());
		map.onOptionsItemSelected(item);
		// Spinner position 2 is Van 13, whose thread must move to the top once the message is
		// sent.
		Dialog dialog = messageDialog();
		((Spinner) dialog.findViewById(R.id.assetSpinner)).setSelection(2);
		dialog.findViewById(R.id.messageFormYesOrNo).performClick();
		((EditText) dialog.findViewById(R.id.editMessage)).setText("Fuel up before the run");
		dialog.findViewById(R.id.send).performClick();

		// The sent message now heads the threads with status "Awaiting delivery", and Reefer 14's
		// thread moves down to row 1.
		AppRun.await("the threads with it", () -> row(threads, 0).startsWith("Van 13|"));
		assertTrue(row(threads, 0), row(threads, 0).endsWith("|Fuel up before the run|Awaiting delivery|"));
		assertTrue(row(threads, 1), row(threads, 1).contains("|Check reefer temperature|"));
	}

	@Test
	public void aThreadOpensItsVehiclesConversationWhichCanSend() {
		ListView threads = threads();
		assertEquals(4, threads.getAdapter().getCount());
		String reefer = row(threads, 0);
		assertTrue(reefer, reefer.startsWith("Reefer 14|") && reefer.endsWith("|Check reefer temperature|Awaiting delivery|"));

		ListView conversation = conversation(threads, 0);
		MessageHistoryActivity history = (MessageHistoryActivity) conversation.getContext();
		assertEquals("Messaging - Reefer 14", history.getTitle());
		// The thread's date is that of its last message.
		String date = reefer.split("\\|")[1];
		// split takes a regex, so the pipe is escaped; in a thread row, field 1 is the date after
		// the vehicle name, and the conversation row must end with that same date.
		assertEquals("Check reefer temperature|Awaiting delivery|" + date + "|", row(conversation, 0));
		AppRun.type(history, R.id.editMessage, "Unload at dock 2");
		history.findViewById(R.id.send).performClick();
		// Sending adds a second row to the loaded conversation.
		AppRun.await("the sent message", () -> conversation.getAdapter().getCount() == 2);
		assertTrue(row(conversation, 1), row(conversation, 1).startsWith("Unload at dock 2|Awaiting delivery|"));
	}

	@Test
	public void aRecreatedThreadsScreenStillHandsTheUserToTheConversation() {
		threads();
		// After recreation the restored fragment must still put the signed-in ValidUser in the
		// "validUser" extra of the intent a tap starts.
		map = run.recreate(map);
		ListFragment restored = (ListFragment) map.getFragmentManager().findFragmentByTag("MessagingFragment");
		AppRun.await("threads", () -> restored.getListAdapter() != null);
		restored.getListView().performItemClick(null, 0, 0);
		ValidUser user = shadowOf(map).getNextStartedActivity().getParcelableExtra("validUser");
		assertEquals("DISPATCH", user == null ? null : user.getUserId());
	}

	@Test
	public void aDriversReplyAndAnExpiredMessageShowInThreadAndConversation() {
		ListView threads = threads();
		// The ".*" spans the date field; the thread shows "Driver responded: OK", while the
		// conversation shows the reply as its own row reading "Driver Responded: OK".
		assertTrue(row(threads, 2), row(threads, 2).matches("Truck 12\\|.*\\|Return to depot after stop 6\\|Driver responded: OK\\|"));
		assertTrue(row(threads, 3), row(threads, 3).matches("Van 13\\|.*\\|Call dispatch when you can\\|Expired without delivery\\|"));

		ListView truck = conversation(threads, 2);
		assertTrue(row(truck, 0).startsWith("Return to depot after stop 6|") && row(truck, 1).startsWith("Driver Responded: OK|"));
		ListView van = conversation(threads, 3);
		assertTrue(row(van, 0).startsWith("Call dispatch when you can|Expired without delivery|"));
	}

	@Test
	public void theDetailsMessagePicksThatVehicleAndTheDialogCountsDownFrom150() {
		Marker reefer = null;
		// There is no isFlat check here: the last marker at latitude 41.85 is tapped, whether it
		// is a vehicle marker or a label.
		for (Marker m : googleMap.getMarkers()) if (m.getPosition().latitude == 41.85) reefer = m;
		googleMap.performMarkerClick(reefer);
		AppRun.await("details", () -> map.getFragmentManager().findFragmentByTag("asset_details") != null);
		((DialogFragment) map.getFragmentManager().findFragmentByTag("asset_details")).getDialog().findViewById(R.id.message).performClick();

		Dialog dialog = messageDialog();
		assertEquals("Reefer 14", ((Spinner) dialog.findViewById(R.id.assetSpinner)).getSelectedItem());
		TextView counter = (TextView) dialog.findViewById(R.id.messageLength);
		assertEquals("150", counter.getText().toString());
		((EditText) dialog.findViewById(R.id.editMessage)).setText("Check the seal");
		// 150 less the 14 characters of "Check the seal" gives 136.
		assertEquals("136", counter.getText().toString());
	}

	@Test
	public void aConversationAndASendTheServerFailsEndTheLoadingAndSaySo() {
		ListView threads = threads();
		// The server is stopped before the tap, so both the load and the send fail; an empty
		// loadingHolder shows the loading indicator was removed.
		run.server.stop();
		threads.performItemClick(null, 0, 0);
		MessageHistoryActivity history = Robolectric.buildActivity(MessageHistoryActivity.class,
				shadowOf(map).getNextStartedActivity()).setup().get();
		ViewGroup loading = (ViewGroup) history.findViewById(R.id.loadingHolder);
		AppRun.await("the load failure shown", () -> loading.getChildCount() == 0
				&& "The conversation could not be loaded".equals(ShadowToast.getTextOfLatestToast()));
		AppRun.type(history, R.id.editMessage, "Unload at dock 2");
		history.findViewById(R.id.send).performClick();
		AppRun.await("the send failure shown", () -> ShadowToast.showedToast("The message could not be sent"));
	}

	@Test
	public void aSendBeforeTheServiceConnectsKeepsItsText() {
		threads().performItemClick(null, 0, 0);
		// create().start().resume() leaves out setup's later steps; the first send comes before
		// the conversation has loaded and must keep the text, so a second send works once the list
		// has loaded.
		MessageHistoryActivity history = Robolectric.buildActivity(MessageHistoryActivity.class,
				shadowOf(map).getNextStartedActivity()).create().start().resume().get();
		AppRun.type(history, R.id.editMessage, "Unload at dock 2");
		history.findViewById(R.id.send).performClick();
		assertEquals("Unload at dock 2", ((EditText) history.findViewById(R.id.editMessage)).getText().toString());
		ListView list = (ListView) history.findViewById(android.R.id.list);
		AppRun.await("conversation", () -> list.getAdapter() != null);
		history.findViewById(R.id.send).performClick();
		AppRun.await("the sent message", () -> list.getAdapter().getCount() == 2);
	}
}
