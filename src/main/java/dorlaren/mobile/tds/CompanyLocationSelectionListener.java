/*
 * Callback CompanyLocationPreferenceActivity implements to receive a selected company location.
 */
package dorlaren.mobile.tds;

import dorlaren.mobile.tds.backend.shared.CompanyLocation;

public interface CompanyLocationSelectionListener {

	public void companyLocationSelected(
			CompanyLocation companyLocation);
	
}
