/*
 * Saves a signed-in user through the app's DBAdapter and reads it back. The checks cover the
 * fields and derived home coordinates, that the password column does not hold the plain password,
 * that a wrong password finds nothing, and that clearing the table removes the user.
 */
package dorlaren.mobile.tds.backend.androidsqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorlaren.mobile.tds.MyApp;
import dorlaren.mobile.tds.backend.shared.HomeViewModel;
import dorlaren.mobile.tds.backend.shared.ValidUser;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

	@Test
	public void keepsTheSignedInUserAndFindsItOnlyWithItsPassword() {
		ValidUser user = new ValidUser();
		user.setUserId("dispatch");
		user.setPassword("secret1");
		user.setName("Dana Dispatcher");
		user.setCompanyLocationId(7L);
		user.setTimezoneId("America/Chicago");
		HomeViewModel home = new HomeViewModel();
		home.setMinLatitude(41.0);
		home.setMaxLatitude(43.0);
		home.setMinLongitude(-89.0);
		home.setMaxLongitude(-87.0);
		user.setHomeViewModel(home);

		DBAdapter db = MyApp.getDB();
		db.saveValidUser(user);

		ValidUser found = db.getValidUser("dispatch", "secret1");
		assertEquals("Dana Dispatcher", found.getName());
		assertEquals("secret1", found.getPassword());
		// Reads the raw column so the stored password can be compared with the plain one.
		android.database.Cursor stored = MyApp.openHelper.getReadableDatabase().rawQuery("select password from valid_user", null);
		stored.moveToFirst();
		assertNotEquals("secret1", stored.getString(0));
		stored.close();
		assertEquals(Long.valueOf(7), found.getCompanyLocationId());
		// The centre latitude is (41 + 43) / 2 = 42, which is stored in millionths of a degree as
		// 42,000,000.
		assertEquals(42000000, found.getHomeViewModel().getCpLatE6());
		// Only the matching password finds the row.
		assertNull(db.getValidUser("dispatch", "wrong"));

		db.clearValidUser();
		// After clearing, even the right password finds nothing.
		assertNull(db.getValidUser("dispatch", "secret1"));
	}
}
