/*
 * Shows a dialog for editing an AssetFilters object with five spinners and hands the result to the
 * host activity. The object is read under the key "assetFilters" from the fragment arguments or
 * the saved state, and it is written back under that key when state is saved. Each spinner's
 * starting position comes from the current filter value. Its listener writes the chosen option
 * back into that same object, and position 0 means no filter (a null status or -1). Apply passes
 * the edited object to the host listener, Reset asks the listener to reset, and both buttons then
 * dismiss the dialog.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.domain.AssetFilters;

public class AssetFiltersFragment extends DialogFragment {

	/**
	 * Host activity, cast in onAttach; only the Reset and Apply buttons call it.
	 */
	private AssetFilterFragmentListener mListener;
	/**
	 * Every spinner listener changes this one instance in place, and the same instance is passed
	 * to applyAssetFilters and saved with the state.
	 */
	private AssetFilters assetFilters;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Re-throws a failed cast with a message naming the activity, so a host without the
		// interface fails when the fragment attaches and not later when a button is tapped.
		try {
			mListener = (AssetFilterFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AssetFilterFragmentListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle bundle) {
		// Arguments are checked first, so when both exist they take precedence over the saved
		// bundle; the saved bundle is read only when no arguments were set.
		Bundle args = getArguments();
		if (args != null) {
			assetFilters =  args.getParcelable("assetFilters"); 
		} else if (bundle != null) {
			assetFilters = bundle.getParcelable("assetFilters");
		}

		View v = getActivity().getLayoutInflater().inflate(R.layout.asset_filters, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v);
		builder.setTitle("Asset Filters");

		final Spinner statusSpinner = (Spinner) v.findViewById(R.id.statusSpinner);
		ArrayAdapter<String> statusAdapter = 
				new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_list_item_1, 
						getResources().getStringArray(R.array.assetStatuses));
		statusSpinner.setAdapter(statusAdapter);

		// A null status leaves the spinner on its first entry; otherwise the entry whose label
		// equals the stored string is selected.
		if (assetFilters.getStatus() != null) {
			int spinnerPostion = statusAdapter.getPosition(assetFilters.getStatus());
			statusSpinner.setSelection(spinnerPostion);
		}

		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				if (pos == 0) {
					// Selected ALL
					assetFilters.setStatus(null);
				} else {
					// Indexes the same resource array the adapter was built from, so the stored
					// string is the label shown at that position; for example, pos 2 stores the
					// third string.
					assetFilters.setStatus(getResources().getStringArray(R.array.assetStatuses)[pos]);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				assetFilters.setStatus(null);
			}
		});

		Spinner idleTimeSpinner = (Spinner) v.findViewById(R.id.idleTimeSpinner);
		ArrayAdapter<String> idleTimeAdapter = 
				new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_list_item_1, 
						getResources().getStringArray(R.array.idleTimeStatuses));
		idleTimeSpinner.setAdapter(idleTimeAdapter);
		// -1 means no idle filter and leaves the first entry selected. Each of the five listed
		// second counts maps to its rank plus one; for example, 1800 selects position 3. A value
		// not in the list also leaves the first entry.
		if (assetFilters.getIdleSeconds() > -1) {
			if (assetFilters.getIdleSeconds() == 0) {
				idleTimeSpinner.setSelection(1);
			} else if (assetFilters.getIdleSeconds() == 900) {
				idleTimeSpinner.setSelection(2);
			} else if (assetFilters.getIdleSeconds() == 1800) {
				idleTimeSpinner.setSelection(3);
			} else if (assetFilters.getIdleSeconds() == 3600) {
				idleTimeSpinner.setSelection(4);
			} else if (assetFilters.getIdleSeconds() == 7200) {
				idleTimeSpinner.setSelection(5);
			}
		}
		idleTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Inverse of the mapping above: position 0 stores -1, and positions 1 to 5 store
				// 0, 900, 1800, 3600 or 7200 seconds. Any other position leaves the value
				// unchanged, so this switch and the chain above must stay in step with the
				// idleTimeStatuses array order.
				switch (pos) {
				case 0:
					assetFilters.setIdleSeconds(-1);
					break;
				case 1:
					assetFilters.setIdleSeconds(0);
					break;
				case 2:
					assetFilters.setIdleSeconds(900);
					break;
				case 3:
					assetFilters.setIdleSeconds(1800);
					break;
				case 4:
					assetFilters.setIdleSeconds(3600);
					break;
				case 5:
					assetFilters.setIdleSeconds(7200);
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				assetFilters.setIdleSeconds(-1);
			}
		});

		Spinner runTimeSpinner = (Spinner) v.findViewById(R.id.runTimeSpinner);
		ArrayAdapter<String> runTimeAdapter = 
				new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_list_item_1, 
						getResources().getStringArray(R.array.runTimeStatuses));
		runTimeSpinner.setAdapter(runTimeAdapter);
		// Same scheme as idle time, with run-time steps of 0, 3600, 7200, 21600 and 32400 seconds;
		// for example, 21600 (six hours) selects position 4.
		if (assetFilters.getRunSeconds() > -1) {
			if (assetFilters.getRunSeconds() == 0) {
				runTimeSpinner.setSelection(1);
			} else if (assetFilters.getRunSeconds() == 3600) {
				runTimeSpinner.setSelection(2);
			} else if (assetFilters.getRunSeconds() == 7200) {
				runTimeSpinner.setSelection(3);
			} else if (assetFilters.getRunSeconds() == 21600) {
				runTimeSpinner.setSelection(4);
			} else if (assetFilters.getRunSeconds() == 32400) {
				runTimeSpinner.setSelection(5);
			}
		}
		runTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Position 0 clears the run-time filter with -1, and positions 1 to 5 mirror the
				// chain above, so both must match the runTimeStatuses array order.
				switch (pos) {
				case 0:
					assetFilters.setRunSeconds(-1);
					break;
				case 1:
					assetFilters.setRunSeconds(0);
					break;
				case 2:
					assetFilters.setRunSeconds(3600);
					break;
				case 3:
					assetFilters.setRunSeconds(7200);
					break;
				case 4:
					assetFilters.setRunSeconds(21600);
					break;
				case 5:
					assetFilters.setRunSeconds(32400);
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				assetFilters.setRunSeconds(-1);
			}
		});

		Spinner stopsSpinner = (Spinner) v.findViewById(R.id.stopsSpinner);
		ArrayAdapter<String> stopsAdapter = 
				new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_list_item_1, 
						getResources().getStringArray(R.array.stopStatuses));
		stopsSpinner.setAdapter(stopsAdapter);
		// Stop counts 0, 5, 10, 25 and 50 map to positions 1 to 5; for example, 25 selects
		// position 4. -1 or an unlisted count leaves the first entry.
		if (assetFilters.getStops() > -1) {
			if (assetFilters.getStops() == 0) {
				stopsSpinner.setSelection(1);
			} else if (assetFilters.getStops() == 5) {
				stopsSpinner.setSelection(2);
			} else if (assetFilters.getStops() == 10) {
				stopsSpinner.setSelection(3);
			} else if (assetFilters.getStops() == 25) {
				stopsSpinner.setSelection(4);
			} else if (assetFilters.getStops() == 50) {
				stopsSpinner.setSelection(5);
			}
		}
		stopsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Inverse of the stop mapping; it must match both the chain above and the
				// stopStatuses array order.
				switch (pos) {
				case 0:
					assetFilters.setStops(-1);
					break;
				case 1:
					assetFilters.setStops(0);
					break;
				case 2:
					assetFilters.setStops(5);
					break;
				case 3:
					assetFilters.setStops(10);
					break;
				case 4:
					assetFilters.setStops(25);
					break;
				case 5:
					assetFilters.setStops(50);
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				assetFilters.setStops(-1);
			}
		});

		Spinner openAlertsSpinner = (Spinner) v.findViewById(R.id.openAlertsSpinner);
		ArrayAdapter<String> openAlertsAdapter = 
				new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_list_item_1, 
						getResources().getStringArray(R.array.openAlertStatuses));
		openAlertsSpinner.setAdapter(openAlertsAdapter);
		// Open-alert counts 0, 1, 5, 10 and 25 map to positions 1 to 5, so a single open alert
		// selects position 2.
		if (assetFilters.getOpenAlerts() > -1) {
			if (assetFilters.getOpenAlerts() == 0) {
				openAlertsSpinner.setSelection(1);
			} else if (assetFilters.getOpenAlerts() == 1) {
				openAlertsSpinner.setSelection(2);
			} else if (assetFilters.getOpenAlerts() == 5) {
				openAlertsSpinner.setSelection(3);
			} else if (assetFilters.getOpenAlerts() == 10) {
				openAlertsSpinner.setSelection(4);
			} else if (assetFilters.getOpenAlerts() == 25) {
				openAlertsSpinner.setSelection(5);
			}
		}
		openAlertsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Inverse of the open-alert mapping, with position 0 storing -1; it must match the
				// openAlertStatuses array order.
				switch (pos) {
				case 0:
					assetFilters.setOpenAlerts(-1);
					break;
				case 1:
					assetFilters.setOpenAlerts(0);
					break;
				case 2:
					assetFilters.setOpenAlerts(1);
					break;
				case 3:
					assetFilters.setOpenAlerts(5);
					break;
				case 4:
					assetFilters.setOpenAlerts(10);
					break;
				case 5:
					assetFilters.setOpenAlerts(25);
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				assetFilters.setOpenAlerts(-1);
			}
		});

		Button resetButton = (Button) v.findViewById(R.id.reset);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The filter object is left as it is here; what a reset clears is up to the
				// listener.
				mListener.resetAssetFilters();
				dismiss();
			}
		});

		Button applyButton = (Button) v.findViewById(R.id.apply);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes the edited instance itself, with every spinner choice already written
				// into it.
				mListener.applyAssetFilters(assetFilters);
				dismiss();
			}
		});

		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Saves the current edits under the key onCreateDialog reads, though that read uses this
		// bundle only when there are no arguments.
		bundle.putParcelable("assetFilters", assetFilters);
	}

	/**
	 * Contract the host activity must implement: one callback for Reset and one that receives the
	 * edited filters on Apply.
	 */
	public interface AssetFilterFragmentListener {
		public void resetAssetFilters();
		public void applyAssetFilters(AssetFilters assetFilters);
	}

}
