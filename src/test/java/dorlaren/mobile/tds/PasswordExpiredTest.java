/*
 * Covers replacing an expired password in three cases: from the sign-in form opened over the map,
 * from a start with a stored user whose password has expired, and a reset the server refuses. The
 * activities hand off through AppRun's startedForResult and returnResult, so each test waits for
 * one activity to finish before passing its result back to the one that started it. submit() fills
 * both password fields and presses the button tied to handleLogin, and message() reads the text
 * view that shows each validation or failure text.
 */
package dorlaren.mobile.tds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import dorlaren.mobile.tds.backend.shared.ValidUser;

/** Job 2: an expired password is replaced, from the sign-in form and from a stored user's start. */
@RunWith(RobolectricTestRunner.class)
public class PasswordExpiredTest {
	private AppRun run;

	@Before
	public void setUp() throws Exception {
		run = new AppRun();
	}

	@After
	public void tearDown() throws Exception {
		run.stop();
	}

	private static String message(PasswordExpiredActivity expired) {
		return ((TextView) expired.findViewById(R.id.message)).getText().toString();
	}

	private static void submit(PasswordExpiredActivity expired, String password, String confirm) {
		AppRun.type(expired, R.id.new_password_edit, password);
		AppRun.type(expired, R.id.confirm_password_edit, confirm);
		AppRun.clickButton(expired, "handleLogin");
	}

	@Test
	public void fromTheSignInFormTheNewPasswordIsCheckedResetAndSignedInWith() {
		MapActivity map = run.launch().get();
		SigninActivity signin = run.startedForResult(map, SigninActivity.class);
		AppRun.signIn(signin, "oldpass", "expired1");
		AppRun.awaitStarted(signin);
		PasswordExpiredActivity expired = run.startedForResult(signin, PasswordExpiredActivity.class);

		// The checks run empty, then mismatched, then too short: the five-letter "short" trips the
		// minimum length, while the eight-character "newpass1" later passes.
		submit(expired, "", "");
		assertEquals(expired.getString(R.string.password_expired_activity_update_password_text), message(expired));
		submit(expired, "newpass1", "newpass2");
		assertEquals(expired.getString(R.string.password_expired_new_passwords_do_not_match), message(expired));
		submit(expired, "short", "short");
		assertEquals(expired.getString(R.string.password_expired_minimum_length), message(expired));

		// The reset's answer is taken from this app only.
		for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// Every receiver registered from this activity's context must carry
			// RECEIVER_NOT_EXPORTED; a failure names its first action.
			if (receiver.getContext() == expired.getBaseContext()) {
				assertTrue(receiver.getIntentFilter().getAction(0), (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
			}
		}
		submit(expired, "newpass1", "newpass1");
		AppRun.await("reset", expired::isFinishing);
		// The finished reset's result goes back to the sign-in form, which signs in with the new
		// password and finishes; the map then shows that user's two vehicles, four markers with
		// labels.
		run.returnResult(signin, expired);
		AppRun.await("sign-in with the new password", signin::isFinishing);
		run.returnResult(map, signin);
		GoogleMap googleMap = AppRun.googleMap(map);
		AppRun.await("the user's vehicles", () -> googleMap.getMarkers().size() == 4);
	}

	@Test
	public void fromAStoredUsersStartTheResetUserIsSignedIn() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// User OLDPASS is stored with the expired password and location 1002, so the launch goes
		// straight to the reset screen without the sign-in form.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.prefs_userid), "OLDPASS")
				.putString(app.getString(R.string.prefs_password), "expired1")
				.putLong(app.getString(R.string.prefs_company_location_id), 1002).commit();
		MapActivity map = run.launch().get();
		AppRun.awaitStarted(map);
		PasswordExpiredActivity expired = run.startedForResult(map, PasswordExpiredActivity.class);
		submit(expired, "newpass1", "newpass1");
		AppRun.await("reset", expired::isFinishing);
		run.returnResult(map, expired);

		GoogleMap googleMap = AppRun.googleMap(map);
		AppRun.await("the user's vehicles", () -> googleMap.getMarkers().size() == 4);
		// The reset must also replace the stored password.
		assertEquals("newpass1", PreferenceManager.getDefaultSharedPreferences(map).getString(map.getString(R.string.prefs_password), null));
	}

	@Test
	public void aRefusedResetShowsTheLoginFailedText() {
		// Built by hand with a wrong old password and passed in the "validUser" extra; the reset
		// is refused and the login-failed text is shown.
		ValidUser user = new ValidUser();
		user.setUserId("OLDPASS");
		user.setPassword("not-the-old-one");
		PasswordExpiredActivity expired = Robolectric.buildActivity(PasswordExpiredActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PasswordExpiredActivity.class).putExtra("validUser", user)).setup().get();
		submit(expired, "newpass1", "newpass1");
		AppRun.await("refused", () -> message(expired).equals(expired.getString(R.string.login_activity_loginfail_text_both)));
	}
}
