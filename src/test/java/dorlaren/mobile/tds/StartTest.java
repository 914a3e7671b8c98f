/*
 * Checks that launching the map with no stored user starts the sign-in form for a result, showing
 * the new-account prompt and a visible user name field.
 */
package dorlaren.mobile.tds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher's MapActivity with no stored user shows the sign-in form. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
	public void launcherWithoutStoredUserShowsTheSignInForm() {
		MapActivity map = run.launch().get();
		SigninActivity signin = run.startedForResult(map, SigninActivity.class);
		assertEquals(signin.getString(R.string.login_activity_newaccount_text),
				((TextView) signin.findViewById(R.id.message)).getText().toString());
		assertTrue(AppRun.shown(signin.findViewById(R.id.username_edit)));
	}
}
