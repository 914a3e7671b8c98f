/*
 * Builds a settings entry for the company location that holds the signed-in user. A click opens
 * CompanyLocationPreferenceActivity with that user in the "validUser" extra, and the key and title
 * are fixed in code.
 */
package dorlaren.mobile.tds;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import dorlaren.mobile.tds.backend.shared.ValidUser;

public class CompanyLocationPreference extends Preference {

	private ValidUser validUser;
	
	public CompanyLocationPreference(Context context,
			ValidUser validUser, String summary) {
		super(context);
		// Kept only so onClick can pass it on to the location screen.
		this.validUser = validUser;
		super.setSummary(summary);
	}

	@Override
	protected void onClick() {
		Intent changeLocationIntent = new Intent(getContext(),CompanyLocationPreferenceActivity.class);
		changeLocationIntent.putExtra("validUser", validUser);
        getContext().startActivity(changeLocationIntent);
	}

//	Key and title are supplied here rather than in the
//	xml resources.
	
	@Override
	public String getKey() {
		return "myCompanyLocation";
	}

	@Override
	public CharSequence getTitle() {
		return "Company Location";
	}
	
}
