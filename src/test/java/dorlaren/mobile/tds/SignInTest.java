/*
 * Covers sign-in from the launcher: the map starts SigninActivity for a result, and setUp holds
 * both activities. The tests cover a good sign-in reaching the map with its vehicles and drawer,
 * the form's three error messages, the no-network and server-failure dialogs with a retry, and a
 * tap made before the service connects.
 */
package dorlaren.mobile.tds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.FleetServer;

import java.nio.file.Paths;

/** Job 1: sign in from the launcher, and the form's error branches. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private AppRun run;
	private MapActivity map;
	private SigninActivity signin;

	@Before
	public void setUp() throws Exception {
		run = new AppRun();
		map = run.launch().get();
		signin = run.startedForResult(map, SigninActivity.class);
	}

	@After
	public void tearDown() throws Exception {
		run.stop();
	}

	/**
	 * Reads the form's status text, which shows both the prompts and the errors.
	 */
	private String message() {
		return ((TextView) signin.findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void goodCredentialsReachTheMapWithVehiclesAndTheUsersFeatures() {
		AppRun.signIn(signin, "dispatch", "fleet123");
		AppRun.await("sign-in", signin::isFinishing);
		// Handing the sign-in result back to the map is what makes it load vehicles and the
		// drawer.
		run.returnResult(map, signin);

		GoogleMap googleMap = AppRun.googleMap(map);
		// Location 1001 has five vehicles: a marker and a label each.
		AppRun.await("vehicle markers", () -> googleMap.getMarkers().size() == 10);
		ListView drawer = (ListView) map.findViewById(R.id.left_drawer);
		// The drawer must list exactly these six features, in this order, for this user.
		assertEquals(Arrays.asList(map.getString(R.string.drawer_option_map),
				map.getString(R.string.drawer_option_messaging),
				map.getString(R.string.drawer_option_asset_monitoring),
				map.getString(R.string.drawer_option_tds_monitors),
				map.getString(R.string.drawer_option_reports),
				map.getString(R.string.drawer_option_video)), AppRun.rows(drawer));
	}

	@Test
	public void formErrors() {
		// An empty user name shows the new-account prompt, not a failure message.
		AppRun.signIn(signin, "", "fleet123");
		assertEquals(signin.getString(R.string.login_activity_newaccount_text), message());
		AppRun.signIn(signin, "dispatch", "");
		assertEquals(signin.getString(R.string.login_activity_loginfail_text_pwmissing), message());

		AppRun.signIn(signin, "dispatch", "wrong");
		// A wrong password needs a round trip to the server, so this one is awaited, unlike the
		// two local checks above it.
		AppRun.await("login failed", () -> message().equals(signin.getString(R.string.login_activity_loginfail_text_both)));
	}

	@Test
	public void noNetworkAndStoppedServerShowTheirDialogsAndTryAgainResends() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) signin.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network makes the sign-in show the no-network dialog instead of contacting
		// the server.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AppRun.signIn(signin, "dispatch", "fleet123");
		AppRun.await("no network dialog", () -> signin.getFragmentManager().findFragmentByTag("noNetworkConnectionFragment") != null);
		// The real network info is put back so the next attempt reaches the server.
		shadowOf(connectivity).setActiveNetworkInfo(network);

		int port = run.server.port();
		run.server.stop();
		AppRun.signIn(signin, "dispatch", "fleet123");
		AppRun.await("server dialog", () -> signin.getFragmentManager().findFragmentByTag("serverConnectionFailureFragment") != null);

		// The server is restarted on the same port before the dialog's negative button resends the
		// sign-in, so the resend succeeds.
		run.server = FleetServer.start(port, Paths.get("stubs/server/data.json"));
		AppRun.clickDialog(signin, "serverConnectionFailureFragment", DialogInterface.BUTTON_NEGATIVE);
		AppRun.await("sign-in after trying again", signin::isFinishing);
		// The user name field stays shown while the activity finishes.
		assertTrue(AppRun.shown(signin.findViewById(R.id.username_edit)));
	}

	@Test
	public void aLoginTappedBeforeTheServiceConnectsWaitsForTheNextTap() {
		// Built on its own, not from the map, and the looper has not run, so the service is not
		// yet bound when login is tapped.
		SigninActivity early = Robolectric.buildActivity(SigninActivity.class).create().start().resume().get();
		AppRun.signIn(early, "dispatch", "fleet123");
		// The tap before binding starts no load, which leaves the loading holder empty.
		assertEquals(0, ((ViewGroup) early.findViewById(R.id.loadingHolder)).getChildCount());
		shadowOf(Looper.getMainLooper()).idle(); // the service connects
		// After the looper idles, a second tap signs in.
		AppRun.signIn(early, "dispatch", "fleet123");
		AppRun.await("sign-in", early::isFinishing);
	}
}
