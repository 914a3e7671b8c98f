/*
 * Lets the user pick a company location from a two-level list: companies first, then the locations
 * of the chosen company. companyOffset records which level is shown. The value -1, or any index
 * out of range, means the company list; a valid index means that company's locations are listed.
 * setCompanyLocations picks the adapter from the offset and the list size, and onListItemClick
 * either descends a level or reports the pick to the host through
 * CompanyLocationSelectionListener. The offset and the list are saved in onSaveInstanceState and
 * turned back into an adapter in onCreateView.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import dorlaren.mobile.tds.CompanyLocationSelectionListener;
import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.shared.CompanyLocation;

public class CompanyLocationListFragment extends ListFragment {

    private CompanyLocationSelectionListener companySelectionListener;
    private List<CompanyLocation> companyLocations;
    /**
     * onAttach replaces this with the stored company-location-name preference followed by the same
     * wording. It is shown when there is nothing to pick.
     */
    private String emptyMessage = "Your current location is the only location defined in the system.";
    /**
     * The value -1 means the company level is shown; a valid index means that company's locations
     * are shown.
     */
    private int companyOffset = -1;

    public static CompanyLocationListFragment newInstance() {
        return new CompanyLocationListFragment();
    }

    /**
     * Cases in order: null clears the list; a valid offset lists that company's locations; no
     * companies shows the empty message; a single company is opened directly; two or more
     * companies list their names. Example: one company with three locations sets the offset to 0
     * and lists the three names.
     */
    public void setCompanyLocations(List<CompanyLocation> companyLocations) {
        this.companyLocations = companyLocations;
        if (companyLocations == null) {
            setListAdapter(null);
        } else if (companyOffset > -1 && companyOffset < companyLocations.size()) {
            setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, getLocationNames(companyLocations.get(companyOffset))));
        } else if (companyLocations.size() == 0) {
            setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>()));
            setEmptyText(emptyMessage);
        } else if (companyLocations.size() == 1) {
            if (companyLocations.size() == 1)
                companyOffset = 0; // If there's only one... we allow them to drill into the single company to see the locations

            // A lone company with no locations shows the empty message instead of a blank list.
            if (companyLocations.get(companyOffset).getLocations().size() > 0)
                setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, getLocationNames(companyLocations.get(companyOffset))));
            else {
                setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>()));
                setEmptyText(emptyMessage);
            }
        } else {
            setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, getCompanyNames(companyLocations)));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof CompanyLocationSelectionListener) {
            companySelectionListener = ((CompanyLocationSelectionListener) activity);
            emptyMessage = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getResources().getString(R.string.prefs_company_location_name), "") + " is the only location defined in the system.";
        } else {
            throw new RuntimeException("Must implement CompanyLocationSelectionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        // Arguments take precedence; the saved offset and list are restored only without them. A
        // missing key makes getInt return 0, which opens the first company.
        if(arguments != null){
            companyOffset = arguments.getInt("companyOffset");
        } else if (savedInstanceState != null) {
            companyOffset = savedInstanceState.getInt("companyOffset");
            companyLocations = savedInstanceState.getParcelableArrayList("companyLocations");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Rebuilds the adapter from restored or earlier supplied data. With no data, the list
        // waits for setCompanyLocations.
        if (companyLocations != null) {
            setCompanyLocations(companyLocations);
        }
        return view;

    }

    private ArrayList<String> getCompanyNames(List<CompanyLocation> companyLocations) {
        ArrayList<String> names = new ArrayList<>(companyLocations.size());
        for (CompanyLocation company : companyLocations)
            names.add(company.getName());
        return names;
    }

    private ArrayList<String> getLocationNames(CompanyLocation company) {
        ArrayList<String> locationNames = new ArrayList<>(company.getLocations().size());
        for (CompanyLocation location : company.getLocations())
            locationNames.add(location.getName());
        return locationNames;
    }

    /**
     * position indexes whichever list is showing: a location when the offset is valid, otherwise a
     * company. Picking a company with no locations reports the company itself. Otherwise that
     * company's locations replace the company list, without notifying the host.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (companyOffset > -1 && companyOffset < companyLocations.size()) {
            // Then we are showing the list of locations
            setListShown(false);
            // Hides the list in favour of the progress indicator before the host handles the
            // chosen location.
            companySelectionListener.companyLocationSelected(companyLocations.get(companyOffset).getLocations().get(position));
        } else {
            companyOffset = position;
            CompanyLocation company = companyLocations.get(position);
            if (company.getLocations().size() == 0) {
                setListShown(false);
                companySelectionListener.companyLocationSelected(company);
            } else {
                setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, getLocationNames(companyLocations.get(companyOffset))));
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("companyOffset", companyOffset);
        // The cast requires that the list given to setCompanyLocations is an ArrayList.
        savedInstanceState.putParcelableArrayList("companyLocations", (ArrayList<? extends Parcelable>) companyLocations);
    }
}
