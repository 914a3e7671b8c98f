package dorlaren.mobile.tds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import dorlaren.mobile.tds.backend.androidsqlite.DBAdapter;
import dorlaren.mobile.tds.backend.services.RemoteDataSyncService;
import standin.server.FleetServer;

/**
 * Runs the app as its host would under Robolectric: the stand-in server on a free loopback port
 * (or the one -Dtds.server names), the real RemoteDataSyncService bound, activities started
 * from the launcher and from the intents the app starts.
 */
public class AppRun {
	public FleetServer server;
	public RemoteDataSyncService service;
	private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();
	private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	public AppRun() throws Exception {
		if (System.getProperty("tds.server") == null) {
			server = FleetServer.start(0, Paths.get("stubs/server/data.json"));
			System.setProperty("tds.server", "http://127.0.0.1:" + server.port());
		}
		// MyApp and DBAdapter keep the database and geo areas in statics, which outlive a test's
		// application.
		java.lang.reflect.Field db = DBAdapter.class.getDeclaredField("mDb");
		db.setAccessible(true);
		db.set(null, null);
		MyApp.openHelper = null;
		RuntimeEnvironment.getApplication().deleteDatabase(DBAdapter.DATABASE_NAME);
		MyApp.setGeoareas(null);
		((MyApp) RuntimeEnvironment.getApplication()).onCreate();
		startService();
	}

	/** Creates the real service and hands its binder to whoever binds, as the host does. */
	private void startService() {
		service = Robolectric.setupService(RemoteDataSyncService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), RemoteDataSyncService.class),
				service.onBind(null));
	}

	/** The host's part after stopService: finished activities close, the service ends; a later bind starts it anew. */
	public void serviceStopped() throws Exception {
		endService();
		startService();
	}

	private void endService() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Finishing activities stop listening before the loaders end, so what the loaders still
		// broadcast doesn't reach them once they are gone, as on a device.
		controllers.values().stream().filter(controller -> controller.get().isFinishing()).forEach(ActivityController::pause);
		shadowOf(Looper.getMainLooper()).idle();
		// The service's loaders finish next, so none writes into the next test's database.
		for (String name : new String[] {"executor", "dbExecutor"}) {
			java.lang.reflect.Field field = RemoteDataSyncService.class.getDeclaredField(name);
			field.setAccessible(true);
			java.util.concurrent.ExecutorService executor = (java.util.concurrent.ExecutorService) field.get(service);
			executor.shutdownNow();
			executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
		}
		controllers.values().removeIf(controller -> controller.get().isFinishing()
				&& controller.stop().destroy() != null);
		service.onDestroy();
	}

	public void stop() throws Exception {
		endService();
		if (server != null) {
			server.stop();
			System.clearProperty("tds.server");
		}
	}

	/** MapActivity as the launcher starts it. */
	public ActivityController<MapActivity> launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("dorlaren.mobile.tds");
		ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, launcher).setup();
		controllers.put(map.get(), map);
		return map;
	}

	/** Signs the user in from the launcher and hands the result back to the map. */
	public MapActivity signedIn(String user, String password) {
		MapActivity map = launch().get();
		SigninActivity signin = startedForResult(map, SigninActivity.class);
		signIn(signin, user, password);
		await("sign-in", signin::isFinishing);
		returnResult(map, signin);
		return map;
	}

	/** Recreates the activity, as a rotation does. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T recreate(T activity) {
		ActivityController<? extends Activity> controller = controllers.remove(activity);
		controllers.put(controller.recreate().get(), controller);
		return (T) controller.get();
	}

	/** Picks the drawer entry with this text, as a tap on it would. */
	public static void drawer(MapActivity map, int text) {
		ListView drawer = (ListView) map.findViewById(R.id.left_drawer);
		int position = rows(drawer).indexOf(map.getString(text));
		assertTrue("drawer entry " + map.getString(text), position >= 0);
		drawer.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an item of the options menu the activity builds for its current screen. */
	public static void menu(Activity activity, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		android.view.MenuItem item = menu.findItem(id);
		assertTrue("menu item shown", item != null && item.isVisible());
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the next activity the app asked for with startActivityForResult. */
	public <T extends Activity> T startedForResult(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertTrue("expected " + type.getSimpleName() + ", started " + (started == null ? null : started.intent), started != null
				&& started.intent.getComponent().getClassName().equals(type.getName()));
		// As the host does, the starting activity pauses while the new one is in front.
		controllers.get(from).pause();
		ActivityController<T> controller = Robolectric.buildActivity(type, started.intent).setup();
		controllers.put(controller.get(), controller);
		requests.put(controller.get(), started);
		return controller.get();
	}

	/** Hands the finished activity's result back to the activity that started it, which resumes. */
	public void returnResult(Activity from, Activity finished) {
		controllers.remove(finished).pause().stop().destroy();
		shadowOf(from).receiveResult(requests.get(finished).intent, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		controllers.get(from).resume();
	}

	/** Waits until the activity asks for another with startActivityForResult. */
	public static void awaitStarted(Activity from) {
		await("an activity started for result", () -> shadowOf(from).peekNextStartedActivityForResult() != null);
	}

	/** Idles the main looper until the condition holds (service threads post to it). */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return rows;
	}

	/** The app's GoogleMap, asked for as the app asks for it (getMapAsync). */
	public static GoogleMap googleMap(Activity activity) {
		await("the map fragment", () -> activity.getFragmentManager().findFragmentByTag("GMapFragment") != null);
		MapFragment mapFragment = (MapFragment) activity.getFragmentManager().findFragmentByTag("GMapFragment");
		GoogleMap[] map = new GoogleMap[1];
		mapFragment.getMapAsync(m -> map[0] = m);
		await("the map", () -> map[0] != null);
		return map[0];
	}

	/** Clicks a button (DialogInterface.BUTTON_*) of a dialog fragment the activity shows. */
	public static void clickDialog(Activity activity, String tag, int which) {
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		assertTrue("dialog " + tag + " shown", fragment != null && fragment.getDialog().isShowing());
		((AlertDialog) fragment.getDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the credentials into the sign-in form and presses its button. */
	public static void signIn(SigninActivity signin, String user, String password) {
		type(signin, R.id.username_edit, user);
		type(signin, R.id.password_edit, password);
		clickButton(signin, "handleLogin");
	}

	/** Presses the form's button (its android:onClick names the handler). */
	public static void clickButton(Activity activity, String handler) {
		Button button = findButton(activity.getWindow().getDecorView());
		assertTrue("a button for " + handler, button != null);
		button.performClick();
	}

	private static Button findButton(View view) {
		if (view instanceof Button) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static boolean shown(View v) {
		return v != null && v.isShown();
	}
}
