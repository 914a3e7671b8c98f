/*
 * Lists message threads and opens a message history screen for the asset of the tapped thread. The
 * user and threads come from the fragment arguments on first creation and from saved state after
 * recreation. A loading view is shown until threads exist. Each onStart asks the host activity for
 * a refresh, and messageThreadsRefreshed puts the new threads in with a fresh adapter.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dorlaren.mobile.tds.MessageHistoryActivity;
import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.adapters.MessageThreadAdapter;
import dorlaren.mobile.tds.backend.shared.MessageThread;
import dorlaren.mobile.tds.backend.shared.ValidUser;

public class MessagingFragment extends ListFragment {

    private ValidUser validUser;

    private MessageThread[] messageThreads;

    /**
     * Host activity, cast in onAttach; a host that does not implement the listener makes the cast
     * fail with a message.
     */
    private MessagingFragmentListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (MessagingFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement MessagingFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (savedInstanceState != null) {
            validUser = savedInstanceState.getParcelable("validUser");
            // The saved array comes back as Parcelable[], so its entries are copied one by one
            // into a MessageThread[].
            Parcelable[] msgList = savedInstanceState.getParcelableArray("messageThreads");
            if (msgList != null) {
                messageThreads = new MessageThread[msgList.length];
                System.arraycopy(msgList, 0, messageThreads, 0, msgList.length);
            }
        } else if (bundle != null) {
            validUser = bundle.getParcelable("validUser");
            messageThreads = (MessageThread[]) bundle.getParcelableArray("messageThreads");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.messaging_layout, container, false);

        if (messageThreads != null) {
            setListAdapter(new MessageThreadAdapter(getActivity(), R.layout.message_thread_row,
                messageThreads));
        } else {
            // With no threads yet, the loading layout is added inside the loadingHolder view
            // instead of setting an adapter.
            inflater.inflate(R.layout.loading, (ViewGroup) v.findViewById(R.id.loadingHolder),
                true);
        }

        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes messageThreads, the same array the adapter was built from.
        startMessageHistory(messageThreads[position].getAssetid(),
            messageThreads[position].getAssetName());
    }

    public void messageThreadsRefreshed(MessageThread[] threads) {
        // A null refresh keeps the current threads, adapter and list.
        if (threads != null) {
            messageThreads = threads;
            setListAdapter(new MessageThreadAdapter(getActivity(), R.layout.message_thread_row,
                messageThreads));
        }
    }

    @Override
    public void onStart() {
        // A refresh is requested every time the fragment starts, before the superclass onStart
        // runs.
        mListener.refreshMessageThreads();
        super.onStart();
    }

    private void startMessageHistory(Long assetId, String assetName) {
        Intent intent = new Intent(getActivity(), MessageHistoryActivity.class);
        // The history screen gets the user, the asset id under the key read from resources, and
        // the asset name.
        intent.putExtra("validUser", validUser);
        intent.putExtra(getResources().getString(R.string.asset_id), assetId);
        intent.putExtra("asset_name", assetName);
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("validUser", validUser);
        // Saves the same two keys that onCreate reads back, so the user and threads survive
        // recreation.
        outState.putParcelableArray("messageThreads", messageThreads);
    }

    public interface MessagingFragmentListener {
        void refreshMessageThreads();
    }
}
