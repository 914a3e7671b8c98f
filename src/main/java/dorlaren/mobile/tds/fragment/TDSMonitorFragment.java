/*
 * Shows monitor groups in an expandable list backed by TDSMonitorGroupExpandableListAdapter,
 * passing the adapter a hasAlertLog flag. The groups and the flag come from the arguments on first
 * creation. After recreation only the flag is restored, so the list has no adapter until
 * assetMonitoringDataRefreshed supplies groups. Later refreshes and flag changes update the
 * current adapter in place when there is one.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Arrays;

import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.adapters.TDSMonitorGroupExpandableListAdapter;
import dorlaren.mobile.tds.backend.shared.TDSMonitorGroup;

public class TDSMonitorFragment extends Fragment {
    private TDSMonitorGroup[] tdsMonitorGroups;
    private boolean hasAlertLog = false;


    public TDSMonitorFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (savedInstanceState != null) {
            // The bundle key for this flag is the has_alert_log string resource, both in the
            // arguments and in saved state.
            this.hasAlertLog = savedInstanceState.getBoolean(getResources().getString(R.string.has_alert_log));
        } else if (args != null) {
            tdsMonitorGroups = (TDSMonitorGroup[]) args.getParcelableArray("tdsMonitorGroups");
            this.hasAlertLog = args.getBoolean(getResources().getString(R.string.has_alert_log));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.tds_monitor_summary_fragment, container, false);
        // With no groups the list is left without an adapter, and a later refresh creates one.
        if (this.tdsMonitorGroups != null) {
            ExpandableListView myListView = (ExpandableListView) v.findViewById(R.id.groupList);
            myListView.setAdapter(new TDSMonitorGroupExpandableListAdapter(this.getActivity(), Arrays.asList(this.tdsMonitorGroups), this.hasAlertLog));
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * New groups go to the existing adapter, followed by a UI-thread notification, or into a new
     * adapter if there is none. Null groups empty an existing adapter and are ignored when there
     * is none. The view must exist, because the list is read through getView.
     */
    public void assetMonitoringDataRefreshed(TDSMonitorGroup[] tdsMonitorGroups) {
        this.tdsMonitorGroups = tdsMonitorGroups;
        TDSMonitorGroupExpandableListAdapter tdsMonitorGroupExpandableListAdapter = (TDSMonitorGroupExpandableListAdapter) ((ExpandableListView) getView().findViewById(R.id.groupList)).getExpandableListAdapter();
        if (this.tdsMonitorGroups != null) {
            if (tdsMonitorGroupExpandableListAdapter != null) {
                final TDSMonitorGroupExpandableListAdapter myAdapter = tdsMonitorGroupExpandableListAdapter;
                myAdapter.setAlertMonitorGroups(Arrays.asList(this.tdsMonitorGroups));
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        myAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                ((ExpandableListView) getActivity().findViewById(R.id.groupList)).setAdapter(new TDSMonitorGroupExpandableListAdapter(getActivity(), Arrays.asList(this.tdsMonitorGroups), this.hasAlertLog));
            }
        } else if (tdsMonitorGroupExpandableListAdapter != null) {
            final TDSMonitorGroupExpandableListAdapter myAdapter = tdsMonitorGroupExpandableListAdapter;
            // Null input clears the list by handing the adapter an empty list.
            myAdapter.setAlertMonitorGroups(new ArrayList<TDSMonitorGroup>());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(getResources().getString(R.string.has_alert_log), this.hasAlertLog);
    }

    /**
     * Stores the flag for later adapters and for saved state, and pushes it to the current adapter
     * if one is set; no change notification is posted here.
     */
    public void setHasAlertLog(boolean hasAlertLog) {
        this.hasAlertLog = hasAlertLog;
        TDSMonitorGroupExpandableListAdapter tdsMonitorGroupExpandableListAdapter = (TDSMonitorGroupExpandableListAdapter) ((ExpandableListView) getView().findViewById(R.id.groupList)).getExpandableListAdapter();
        if (tdsMonitorGroupExpandableListAdapter != null) {
            tdsMonitorGroupExpandableListAdapter.setHasAlertLog(hasAlertLog);
        }

    }
}
