/*
 * Renders a report filter panel from a layout id supplied by the caller. Only the controls that
 * layout contains are wired: asset-group and asset spinners, start and end dates, and daily and
 * hourly total checkboxes. Each wired control seeds and then updates a shared map of filter
 * values, keyed by bundle key. The refresh button copies that map into a Bundle for the host
 * activity, which must implement the nested listener. State comes from saved state when present
 * and otherwise from the arguments; dates default to the week ending today in the user's time
 * zone. New dates arrive through updateStartDate and updateEndDate, which need the view to exist.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.domain.Asset;
import dorlaren.mobile.tds.backend.domain.AssetHistoryData;
import dorlaren.mobile.tds.backend.shared.AssetGroup;
import dorlaren.mobile.tds.backend.shared.ValidUser;

public class SimpleReportFilterFragment extends Fragment {

	private SimpleReportFilterListener mListener;
	/**
	 * Both name arrays are built lazily with "All" at index 0, so spinner position p maps to array
	 * element p-1.
	 */
	private String[] assetGroupNames;
	private String[] assetNames;
	/**
	 * A spinner position; it is set either from a matching id in the name builders or from saved
	 * state.
	 */
	private int assetGroupOffset = 0;
	/**
	 * -1 marks that no group or asset was preselected.
	 */
	private Long assetGroupId = -1L;
	private Long assetId = -1L;
	private AssetGroup[] assetGroups;
	private Asset[] assets;
	/**
	 * The layout inflated in onCreateView; it decides which filter controls appear.
	 */
	private int filterLayoutResourceId;
	private int assetOffset = 0;
	private ValidUser validUser;
	private String startDate;
	private TextView startDateText;
	private TextView endDateText;
	private ImageButton editStartDate;
	private ImageButton editEndDate;
	private CheckBox editDailyTotals;
	private boolean dailyTotals = false;
	private String endDate;
	private boolean hourlyTotals = false;
	private CheckBox editHourlyTotals;
	
	
	/**
	 * Holds keys only for the controls the layout contains, so the refresh bundle leaves out
	 * filters the layout lacks.
	 */
	private Map<String, Object> simpleReportFilters = new HashMap();
	
	public interface SimpleReportFilterListener {
		public void onFilterUpdate(Bundle bundle);
		public void onFilterCancel();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    // The host activity must receive the filter callbacks, so the cast fails at attach time if
	    // it cannot.
	    try {
	    	mListener = (SimpleReportFilterListener) activity;
	    } catch (ClassCastException e) {
	    	throw new ClassCastException(activity.toString() + " must implement EngineStatisticsReportFilterListener");
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
	    final Bundle bundle = getArguments();
    	
	    // Saved state takes priority over the arguments, because it reflects the user's edits
	    // since creation.
	    if ( savedInstanceState != null ) {
	    	filterLayoutResourceId = savedInstanceState.getInt("filterLayoutResourceId");
	    	
	    	validUser = savedInstanceState.getParcelable("validUser");
	    	
	    	Parcelable[] parcelableAssets = savedInstanceState.getParcelableArray("assets");
	    	if ( parcelableAssets != null )
	    		assets = Arrays.copyOf(parcelableAssets, parcelableAssets.length, Asset[].class);
	    	
	    	Parcelable[] parcelableAssetGroups = savedInstanceState.getParcelableArray("assetGroups");
	    	if ( parcelableAssetGroups != null )
	    		assetGroups = Arrays.copyOf(parcelableAssetGroups, parcelableAssetGroups.length, AssetGroup[].class);
	    	
	    	// There is no default here, so a missing key reads as 0 rather than -1.
	    	assetGroupId = savedInstanceState.getLong("assetGroupId");
	    	assetId = savedInstanceState.getLong("assetId");
	    	startDate = savedInstanceState.getString("startDate");
	    	endDate = savedInstanceState.getString("endDate");
	    	dailyTotals = savedInstanceState.getBoolean("dailyTotals");
	    	hourlyTotals = savedInstanceState.getBoolean("hourlyTotals");

	    	assetGroupOffset = savedInstanceState.getInt("assetGroupOffset");
	    	assetOffset = savedInstanceState.getInt("assetOffset");
	    	
	    } else if ( bundle != null ) {
	    	filterLayoutResourceId = bundle.getInt("filterLayoutResourceId");
	    	
	    	validUser = bundle.getParcelable("validUser");
	    
	    	assets = (Asset[]) bundle.getParcelableArray("assets");
	    	assetGroups = (AssetGroup[]) bundle.getParcelableArray("assetGroups");

	    	// Missing ids fall back to -1, meaning no preselection.
	    	assetGroupId = bundle.getLong("assetGroupId", -1);
	    	assetId = bundle.getLong("assetId", -1);

	    	startDate = bundle.getString("startDate");
	    	endDate = bundle.getString("endDate");

	    	// Daily totals default to on and hourly totals to off.
	    	dailyTotals = bundle.getBoolean("dailyTotals", true);
	    	hourlyTotals = bundle.getBoolean("hourlyTotals", false);
	    	

	    	
	    	// Dates left out by the caller default to a seven-day window ending today, computed in
	    	// the user's time zone.
	    	if ( startDate == null )
	    		startDate = initStartDate(validUser.getTimezoneId());
	    	if ( endDate == null )
	    		endDate = initEndDate(validUser.getTimezoneId());

	    }
	    
	    // Building the names here also computes the spinner offsets for any preselected ids. The
	    // group names are built even with no groups, because that builder handles a null array.
	    if ( assets != null ) 
	    	getAssetNames();
	    
		getAssetGroupNames();
	}
	
	
	/**
	 * Formats today as MM/dd/yyyy in the given zone. Zeroing the minutes does not change the
	 * formatted day.
	 */
	public String initEndDate(String timeZone) {
		TimeZone timezone = TimeZone.getTimeZone(timeZone);
	    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	    dateFormat.setTimeZone(timezone);
	    Calendar calendar = Calendar.getInstance(timezone);
	    calendar.set(Calendar.MINUTE, 0);
	    return dateFormat.format(calendar.getTime());
	}
	
	/**
	 * Calendar.add moves back 7 days, crossing into the previous month or year when needed.
	 */
	public String initStartDate(String timeZone) {
		TimeZone timezone = TimeZone.getTimeZone(timeZone);
	    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	    dateFormat.setTimeZone(timezone);
	    Calendar calendar = Calendar.getInstance(timezone);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.add(Calendar.DAY_OF_MONTH, -7);
	    return dateFormat.format(calendar.getTime());
	}
	
	/**
	 * The offset is recorded only while it is still 0, so a restored offset is kept and the first
	 * matching asset wins. For example, assets A (id 5) and B (id 9) with assetId 9 give [All, A,
	 * B] and offset 2.
	 */
	private String[] getAssetNames() {
		if ( assetNames == null ) {
			int position = 0;
			assetNames = new String[assets.length+1];
			assetNames[position++] = "All";
			for (int i = 0 ; i < assets.length ; i++) {
				assetNames[position++] = assets[i].getAssetName();
				// Asset ids are compared as ints against the Long id.
				if ( assetId > -1 && assetOffset == 0 && assets[i].getAssetId() == assetId.intValue() )
					assetOffset = position -1;
			}
		}
		return assetNames;
	}
	
	/**
	 * This mirrors getAssetNames but allows a null group array, giving just ["All"]. Group ids are
	 * compared with Long.equals.
	 */
	private String[] getAssetGroupNames() {

		if ( assetGroupNames == null ) {
			int position = 0;
			assetGroupNames = new String[1 + ( assetGroups != null ? assetGroups.length:0)];
			assetGroupNames[position++] = "All";
			if ( assetGroups != null ) {
				for (int i = 0 ; i < assetGroups.length ; i++) {
					assetGroupNames[position++] = assetGroups[i].getName();
					if ( assetGroupId > -1 && assetGroupOffset == 0 && assetGroups[i].getObjectId().equals(assetGroupId) )
						assetGroupOffset = position -1;
				}
			}
		}
		return assetGroupNames;	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each checkFor method looks up its control and does nothing if the layout lacks it. The
		// refresh button is looked up without a null check.
		View view = inflater.inflate(filterLayoutResourceId, container, false);
		
		checkForAssetGroupFilter(view);

		checkForAssetFilter(view);
		
		checkForStartDateFilter(view);
		
		checkForEndDateFilter(view);
		
		checkForDailyTotalsFilter(view);
		
		checkForHourlyTotalsFilter(view);

		ImageButton refresh = (ImageButton) view.findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle updatedBundle = new Bundle();
				Object value;
				
				// Each value is copied by its runtime type. A null value, such as an unset date,
				// fails every instanceof test, so its key is dropped.
				for ( String key:simpleReportFilters.keySet() ) {
					value = simpleReportFilters.get(key);
					
					if ( value instanceof String ) {
						updatedBundle.putString(key, (String) value);
					} else if ( value instanceof Integer ) {
						updatedBundle.putInt(key, (Integer) value);
					} else if ( value instanceof Boolean ) {
						updatedBundle.putBoolean(key, (Boolean) value);
					} else if ( value instanceof Long ) {
						updatedBundle.putLong(key, (Long) value);
					}
				}

				mListener.onFilterUpdate(updatedBundle);
			}
		});

		
		return view;
	}

	private void checkForHourlyTotalsFilter(View view) {
		editHourlyTotals = (CheckBox) view.findViewById(R.id.hourlyTotalsCheckbox);
		if ( editHourlyTotals != null ) {
			// Seeding the map means an untouched checkbox still reaches the refresh bundle.
			simpleReportFilters.put("hourlyTotals", hourlyTotals);
			editHourlyTotals.setChecked(hourlyTotals);
			editHourlyTotals.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The field and the map are updated together so that saved state and refresh
					// agree.
					hourlyTotals = isChecked;
					simpleReportFilters.put("hourlyTotals", hourlyTotals);
				}
			});
		}
	}
	
	private void checkForDailyTotalsFilter(View view) {
		editDailyTotals = (CheckBox) view.findViewById(R.id.dailyTotalsCheckbox);
		if ( editDailyTotals != null ) {
			editDailyTotals.setChecked(dailyTotals);
			simpleReportFilters.put("dailyTotals", dailyTotals);
			editDailyTotals.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					dailyTotals = isChecked;
					simpleReportFilters.put("dailyTotals", dailyTotals);
				}
			});
		}
	}
	
	private void checkForEndDateFilter(View view) {
		editEndDate = (ImageButton) view.findViewById(R.id.endDateButton);
		if ( editEndDate != null ) {
			// The label is assumed to be present whenever the button is.
			endDateText = (TextView) view.findViewById(R.id.endDateText);
			simpleReportFilters.put("endDate", endDate);
			endDateText.setText(endDate);
			editEndDate.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogFragment newFragment = new DatePickerFragment();
					
			        Bundle args = new Bundle();
			        // The picker opens on the date currently shown, parsed back into a Calendar.
			        // The month is Calendar's zero-based month, and the "source" tag tells which
			        // date is being edited.
			        Calendar cal = AssetHistoryData.getCalendarForDateString(endDateText.getText().toString());
			        args.putString("source", "END_DATE");
			        args.putInt("year", cal.get(Calendar.YEAR));
			        args.putInt("month", cal.get(Calendar.MONTH));
			        args.putInt("day", cal.get(Calendar.DAY_OF_MONTH));
			        
			        newFragment.setArguments(args);
			        
			        newFragment.show(getFragmentManager(), "datePicker");
				}
				
			});
		}
	}
	
	/**
	 * Mirrors checkForEndDateFilter for the start date, using the "START_DATE" tag.
	 */
	private void checkForStartDateFilter(View view) {
		editStartDate = (ImageButton) view.findViewById(R.id.startDateButton);
		if ( editStartDate != null ) {
			startDateText = (TextView) view.findViewById(R.id.startDateText);
			simpleReportFilters.put("startDate", startDate);
			startDateText.setText(startDate);
			editStartDate.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogFragment newFragment = new DatePickerFragment();
					
			        Bundle args = new Bundle();
			        Calendar cal = AssetHistoryData.getCalendarForDateString(startDateText.getText().toString());
			        args.putString("source", "START_DATE");
			        args.putInt("year", cal.get(Calendar.YEAR));
			        args.putInt("month", cal.get(Calendar.MONTH));
			        args.putInt("day", cal.get(Calendar.DAY_OF_MONTH));
			        
			        newFragment.setArguments(args);
			        
			        newFragment.show(getFragmentManager(), "datePicker");
				}
				
			});
		}
	}
	
	private void checkForAssetFilter(View view) {
		Spinner assetSpinner = (Spinner) view.findViewById(R.id.assetSpinner);
		if ( assetSpinner != null ) {
			ArrayAdapter<String> assetAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, getAssetNames());
			assetSpinner.setAdapter(assetAdapter);
			// Preselects the asset whose id matched in getAssetNames. The map is seeded with
			// assetId, which may still be -1.
			assetSpinner.setSelection(assetOffset );
			simpleReportFilters.put("assetId", assetId);
			assetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					assetOffset = position;
					// Positions above 0 map to assets[position-1]. "All", at position 0, stores 0.
					if ( position > 0 )
						assetId = Integer.valueOf(SimpleReportFilterFragment.this.assets[position-1].getAssetId()).longValue();
					else
						assetId = 0l;
					simpleReportFilters.put("assetId", assetId);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// Losing the selection is treated the same as choosing "All".
					assetOffset = 0;
					assetId = 0l;
					simpleReportFilters.put("assetId", assetId);
				}
				
			});
		}
	}

	private void checkForAssetGroupFilter(View view) {
		Spinner assetGroupSpinner = (Spinner) view.findViewById(R.id.assetGroupSpinner);
		if ( assetGroupSpinner != null ) {
			ArrayAdapter<String> assetGroupAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, getAssetGroupNames());
			assetGroupSpinner.setAdapter(assetGroupAdapter);
			// Preselects the group whose id matched in getAssetGroupNames, in the same way as the
			// asset spinner.
			assetGroupSpinner.setSelection(assetGroupOffset );
			simpleReportFilters.put("assetGroupId", assetGroupId);
			assetGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					assetGroupOffset = position;
					// Positions above 0 map to assetGroups[position-1]; "All" stores 0.
					if ( position > 0 ) 
						assetGroupId = SimpleReportFilterFragment.this.assetGroups[position-1].getObjectId();
					else
						assetGroupId = 0l;
					simpleReportFilters.put("assetGroupId", assetGroupId);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					assetGroupOffset = 0;
					assetGroupId = 0l;
					simpleReportFilters.put("assetGroupId", assetGroupId);
				}
				
			});
		}
	}

	/**
	 * The offsets are saved along with the ids, so recreated spinners reselect the same rows, and
	 * the name builders keep a nonzero restored offset.
	 */
	@Override
    public void onSaveInstanceState(Bundle bundle) {
    	super.onSaveInstanceState(bundle);
    	
    	bundle.putInt("filterLayoutResourceId", filterLayoutResourceId);

    	bundle.putParcelable("validUser", validUser);
    	
    	bundle.putParcelableArray("assets", assets);
    	bundle.putParcelableArray("assetGroups", assetGroups);
    	bundle.putLong("assetGroupId", assetGroupId);
    	bundle.putLong("assetId", assetId);
    	
    	bundle.putString("startDate", startDate);
    	bundle.putString("endDate", endDate);
    	
    	bundle.putBoolean("dailyTotals", dailyTotals);
    	bundle.putBoolean("hourlyTotals", hourlyTotals);
    	
    	bundle.putInt("assetGroupOffset", assetGroupOffset);
    	bundle.putInt("assetOffset", assetOffset);
    }
    
	/**
	 * Needs startDateText, so it only works after onCreateView with a layout that has a start-date
	 * control. It updates the field, the label and the map together.
	 */
	public void updateStartDate(String startDate) {
		this.startDate = startDate;
		startDateText.setText(startDate);
		simpleReportFilters.put("startDate", this.startDate);
	}
	
	/**
	 * Needs endDateText, so like updateStartDate it requires an inflated layout with an end-date
	 * control.
	 */
	public void updateEndDate(String endDate) {
		this.endDate = endDate;
		endDateText.setText(endDate);
		simpleReportFilters.put("endDate", this.endDate);
	}
}
