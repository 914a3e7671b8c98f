/*
 * Builds the settings screen from the XML preferences and then adds two preferences at runtime to
 * the "profile_settings" group: a company-location preference and an asset-group list. The list is
 * filled from asset groups passed in with the user. The user and the groups come from the
 * arguments on first creation and from saved state after recreation, and onSaveInstanceState
 * writes them back. Choosing an asset group stores both its name and its numeric id. A
 * shared-preference listener, registered in onCreate and removed in onDestroy, keeps the summaries
 * in step with the stored values.
 */
package dorlaren.mobile.tds.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import java.util.Arrays;

import dorlaren.mobile.tds.CompanyLocationPreference;
import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.shared.AssetGroup;
import dorlaren.mobile.tds.backend.shared.ValidUser;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
	
	private ValidUser validUser;
	private ListPreference assetGroupPreference;
	private CompanyLocationPreference companyLocationPreference;
	private ListPreference tileProviderPreference;
	/**
	 * Stays null when no group array was supplied; getAssetGroupValues then offers only the
	 * all-groups entry.
	 */
	private AssetGroup[] assetGroups;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if ( savedInstanceState == null ) {
			// The first creation relies on the arguments being present.
			Bundle bundle = getArguments();
			validUser = bundle.getParcelable("validUser");
			// getParcelableArray returns a Parcelable[], which cannot be cast straight to
			// AssetGroup[]. Arrays.copyOf with the target class builds a properly typed array
			// instead.
			Parcelable[] parcelableAssetGroups = bundle.getParcelableArray("assetGroups");
			if ( parcelableAssetGroups != null )
				assetGroups = Arrays.copyOf(parcelableAssetGroups, parcelableAssetGroups.length, AssetGroup[].class);
		} else {
			validUser = savedInstanceState.getParcelable("validUser");
			Parcelable[] parcelableAssetGroups = savedInstanceState.getParcelableArray("assetGroups");
			if ( parcelableAssetGroups != null )
				assetGroups = Arrays.copyOf(parcelableAssetGroups, parcelableAssetGroups.length, AssetGroup[].class);
		}
		
		// This must run before findPreference, because "profile_settings" comes from this XML.
		addPreferencesFromResource(R.xml.preferences);
		
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		
		// Company Location
		companyLocationPreference = new CompanyLocationPreference(getActivity(), validUser, prefs.getString(getResources().getString(R.string.prefs_company_location_name), ""));
		PreferenceGroup preferenceGroup = (PreferenceGroup) getPreferenceScreen().findPreference("profile_settings");
		preferenceGroup.addPreference(companyLocationPreference);
		
		// The initial selection comes from the user object, not from the stored preference.
		String selectedAssetGroup = validUser.getAssetGroupName();
		
		// Asset Group
		assetGroupPreference = new ListPreference(getActivity());
		// Entries and entry values are the same strings, so the stored value is the group name;
		// assetGroupIdFor maps it back to an id.
		String[] assetGroupValues = getAssetGroupValues(assetGroups);
		assetGroupPreference.setEntries(assetGroupValues);
		assetGroupPreference.setEntryValues(assetGroupValues);
		assetGroupPreference.setTitle("Asset Group");
		assetGroupPreference.setKey(getResources().getString(R.string.prefs_asset_group));
		assetGroupPreference.setValue(selectedAssetGroup);
		assetGroupPreference.setSummary(selectedAssetGroup);
		// The change listener lets onPreferenceChange store the matching group id next to the
		// name.
		assetGroupPreference.setOnPreferenceChangeListener(this);
		preferenceGroup = (PreferenceGroup) getPreferenceScreen().findPreference("profile_settings");
		preferenceGroup.addPreference(assetGroupPreference);
		
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Puts the all-groups string at index 0, followed by the group names in array order. For
	 * example, two groups give a three-entry array. A null array gives just the all-groups entry.
	 */
	private String[] getAssetGroupValues(AssetGroup[] assetGroups) {
		String[] assetGroupValues = null;
		int offset = 0;
		if ( assetGroups != null ) {
			assetGroupValues = new String[assetGroups.length + 1];
			assetGroupValues[offset++] = getResources().getString(R.string.all_groups);
			for (AssetGroup assetGroup:assetGroups) {
				assetGroupValues[offset++] = assetGroup.getName();
			}
		} else {
			assetGroupValues = new String[] {getResources().getString(R.string.all_groups)};
		}
		return assetGroupValues;
	}
	
	@Override
    public void onSaveInstanceState(Bundle bundle) {
    	super.onSaveInstanceState(bundle);
    	
    	bundle.putParcelable("validUser", validUser);
    	bundle.putParcelableArray("assetGroups", assetGroups);
    }
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Values are read from the fragment's own preference manager rather than the prefs passed
		// in.
		SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
		// Each key refreshes only the summary of its own preference, so the screen shows what was
		// actually stored.
		if ( key.equals( getResources().getString(R.string.prefs_company_location_name) ) ) {
			companyLocationPreference.setSummary ( sharedPreferences.getString( getResources().getString(R.string.prefs_company_location_name), "") );
		} else 	if ( key.equals( getResources().getString(R.string.prefs_tile_provider) ) ) {
			tileProviderPreference.setSummary ( sharedPreferences.getString( getResources().getString(R.string.prefs_tile_provider), "") );
		} else 	if ( key.equals( getResources().getString(R.string.prefs_asset_group) ) ) {
			assetGroupPreference.setSummary ( sharedPreferences.getString( getResources().getString(R.string.prefs_asset_group), "" ) );
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	    
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		if ( preference.getKey().equals(getResources().getString(R.string.prefs_tile_provider)) ) {
			// commit writes synchronously before the summary changes. Returning true then lets the
			// preference accept the new value.
			SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
			editor.putString(getResources().getString(R.string.prefs_tile_provider), (String)newValue);
			editor.commit();
			preference.setSummary((String) newValue);
			return true;
		}
		
		if ( preference.getKey().equals(getResources().getString(R.string.prefs_asset_group)) ) {
			SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
			editor.putString(getResources().getString(R.string.prefs_asset_group), (String)newValue);
			// The id is derived from the chosen name, so name and id are always written together
			// in one commit.
			editor.putLong(getResources().getString(R.string.prefs_asset_group_id), assetGroupIdFor((String) newValue));
			editor.commit();
			preference.setSummary((String) newValue);
			return true;
		}
		
		// Returning false rejects changes to any preference not handled above.
		return false;
	}
	
	/**
	 * The all-groups label maps to -1. Any other name is found by a linear scan over assetGroups.
	 */
	private long assetGroupIdFor(String name) {
		Long assetGroupId = null;

		if ( name.equals(getString(R.string.all_groups)) ) {
			return -1L;
		}
		
		int i = 0;
		// The scan stops at the first match, so if two groups share a name, the earlier group's id
		// is used.
		while ( i < assetGroups.length && assetGroupId == null ) {
			if ( assetGroups[i].getName().equals(name) )
				assetGroupId = assetGroups[i].getObjectId();
			i++;
		}
		
		return assetGroupId;
	}
}
