/*
 * Shows a SettingsFragment as the activity's whole content and passes it the user and asset-group
 * parcelables. On first launch they come from the launching intent's extras. After recreation they
 * come from the saved state, which onSaveInstanceState writes under the same keys.
 */
package dorlaren.mobile.tds;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;

import dorlaren.mobile.tds.fragment.SettingsFragment;

public class SettingsActivity extends Activity {
	
    private Parcelable validUser;
    private Parcelable[] assetGroups;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A non-null bundle means the activity is being recreated, so the values saved below take
		// precedence over the intent.
		if (savedInstanceState != null) {
		    validUser = savedInstanceState.getParcelable("validUser");
		    assetGroups = savedInstanceState.getParcelableArray("assetGroups");
		} else {
		    final Bundle extraBundle = this.getIntent().getExtras();
		    validUser = extraBundle.getParcelable("validUser");
		    assetGroups = extraBundle.getParcelableArray("assetGroups");
		}

		final SettingsFragment settingsFragment = new SettingsFragment();
        final Bundle args = new Bundle();
		args.putParcelable("validUser", validUser);
		args.putParcelableArray("assetGroups", assetGroups);
		settingsFragment.setArguments(args);
		
		// replace removes any fragment the framework restored into this container on recreation,
		// so the new one is not stacked beside it.
		getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
		
    }
    
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("validUser", validUser);
        outState.putParcelableArray("assetGroups", assetGroups);
	}
	
}
