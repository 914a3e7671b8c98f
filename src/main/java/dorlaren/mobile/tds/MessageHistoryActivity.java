/*
 * Shows the message conversation for one asset and lets the user send it a text message through
 * RemoteDataSyncService. onCreate reads the user, the asset id, the asset name and any history
 * already loaded, taking them from saved state or else from the launching intent. It then
 * registers a broadcast receiver and starts and binds the service. Once bound, the connection
 * callback asks the service for the history unless one was already restored, and the service's
 * reply broadcasts become a list refresh or an error toast. Sending posts a request to the service
 * and reloads the history, and a later sent broadcast reloads it once more.
 */
package dorlaren.mobile.tds;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import androidx.core.content.ContextCompat;

import dorlaren.mobile.tds.backend.services.RemoteDataSyncService;
import dorlaren.mobile.tds.backend.shared.MessageHistoryItem;
import dorlaren.mobile.tds.backend.shared.ValidUser;

public class MessageHistoryActivity extends Activity {

	private ValidUser validUser;
	/**
	 * Boxed id of the asset whose conversation is shown, stored under the key from
	 * R.string.asset_id and put into every history request and send request.
	 */
	private Long assetId;
	private String assetName;
	private MessageHistoryReceiver messageHistoryReceiver;
	/**
	 * Stays null until a history comes from saved state, the launching intent or a load broadcast;
	 * while it is null the connection callback requests a load, and this array is what gets saved
	 * across rotation.
	 */
	private MessageHistoryItem[] messageHistory = null;
	
	/*********************************************************************************************************************************
	 * Remote Data Synchronization service variables
	 ********************************************************************************************************************************/
    private Messenger mBoundService;
    
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's local binder, so the service must run in this
            // process; the Messenger taken from it is the only channel for requests and is null
            // until binding completes.
            mBoundService = ((RemoteDataSyncService.LocalBinder) service).getMessenger();
            
            //Check the rotation case, that Message History is loaded ..
            
            if (messageHistory == null)
            	requestMessageHistory();
        }
        
        public void onServiceDisconnected(ComponentName className) {
            // With the reference cleared, the send button ignores clicks until the service is
            // bound again.
            mBoundService = null;
        }
    };
    /**
     * These actions must match the ones the service broadcasts; all four are routed to the single
     * MessageHistoryReceiver.
     */
    private static final String MESSAGE_HISTORY_LOAD_COMPLETE_INTENT =
    	"dorlaren.mobile.tds.backend.services.MESSAGE_HISTORY_LOAD_COMPLETE_INTENT";
    private static final String MESSAGE_HISTORY_LOAD_ERROR_INTENT =
   		"dorlaren.mobile.tds.backend.services.MESSAGE_HISTORY_LOAD_ERROR_INTENT";
    private static final String MESSAGE_SENT_INTENT =
    		"dorlaren.mobile.tds.backend.services.MESSAGE_SENT_INTENT";
    private static final String MESSAGE_SENT_ERROR_INTENT =
       		"dorlaren.mobile.tds.backend.services.MESSAGE_SENT_ERROR_INTENT";

	@Override
	public void onBackPressed() {
		// Finishing leads to onDestroy, which unregisters the receiver and unbinds from the
		// service.
		finish();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {        
	        // menu items
	        switch (item.getItemId()) 
	        {
	           // The up arrow enabled on the action bar in onCreate behaves like back.
	           case android.R.id.home:
	        	   finish();
	           	   return true; 
	           default:
	               return super.onOptionsItemSelected(item);
	        }
	}
	
	private void showMessageHistory() {
		// A new adapter is built over the current array on every call, so each reload replaces the
		// whole list; the adapter reads the array's length, so messageHistory needs to be non-null
		// here.
		ListView mListView = (ListView)this.findViewById(android.R.id.list);
		MessageHistoryAdapter messageHistoryAdapter = new MessageHistoryAdapter(MessageHistoryActivity.this, R.layout.message_history_row, messageHistory);
		mListView.setAdapter(messageHistoryAdapter);
	}
	
	/*********************************************************************************************************************************
	 * Receives the message history and message sending results broadcast by the data synchronization service.
	 ********************************************************************************************************************************/
	private class MessageHistoryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(MESSAGE_HISTORY_LOAD_COMPLETE_INTENT)) {
				
				// A Parcelable[] can't be cast to MessageHistoryItem[], so the elements are copied
				// into a new array of the right type; System.arraycopy checks each element's type
				// at run time.
				Parcelable[] parcelableArray = intent.getParcelableArrayExtra("messageHistory");
				if (parcelableArray != null)
				{
					messageHistory = new MessageHistoryItem[parcelableArray.length];
					System.arraycopy(parcelableArray, 0, messageHistory, 0, parcelableArray.length);
				}
				// When the extra is missing, the previous history is kept and shown again.
				hideMainRefreshingIndicator();
				showMessageHistory();
				
			} else if (intent.getAction().equals(MESSAGE_HISTORY_LOAD_ERROR_INTENT)) {
				hideMainRefreshingIndicator();
				Toast.makeText(getApplicationContext(), "The conversation could not be loaded", Toast.LENGTH_SHORT).show();
			} else if (intent.getAction().equals(MESSAGE_SENT_INTENT)) {
				// A successful send only starts another history load; the loading indicator stays
				// until that load completes or fails.
				requestMessageHistory();
			} else if (intent.getAction().equals(MESSAGE_SENT_ERROR_INTENT)) {
				hideMainRefreshingIndicator();
				Toast.makeText(getApplicationContext(), "The message could not be sent", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void createAndRegisterIntentReceiver() {
		// One receiver instance is registered once for each of the four actions, all as not
		// exported so other apps can't deliver them; it is called once from onCreate and undone in
		// onDestroy.
		if (messageHistoryReceiver == null)
			messageHistoryReceiver = new MessageHistoryReceiver();
		ContextCompat.registerReceiver(this, messageHistoryReceiver, new IntentFilter(MESSAGE_HISTORY_LOAD_COMPLETE_INTENT), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, messageHistoryReceiver, new IntentFilter(MESSAGE_HISTORY_LOAD_ERROR_INTENT), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, messageHistoryReceiver, new IntentFilter(MESSAGE_SENT_INTENT), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, messageHistoryReceiver, new IntentFilter(MESSAGE_SENT_ERROR_INTENT), ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	/*********************************************************************************************************************************
	 * Start the service if it is not already running.
	 * After this, always do the following: bind to the service.
	 * Following binding to the service, check if we have already loaded the message history ..
	 ********************************************************************************************************************************/
	private void startAndBindService() {
		
		Context context = getApplicationContext();
		Intent intent = new Intent(context, RemoteDataSyncService.class);
		
		// A started service keeps running after this activity unbinds; binding follows in every
		// case and delivers the Messenger through mConnection.
		if (!RemoteDataSyncService.isRunning()) {
			context.startService(intent);
		}			
		doBindService();
	}

	private void requestMessageHistory() {
		Message msg = new Message();
		// The reply comes back later as a load-complete or load-error broadcast, not as a return
		// value here. Because mBoundService is dereferenced, this runs after binding: from
		// onServiceConnected, the sent broadcast and sendTextMessage. A RemoteException is printed
		// and otherwise ignored.
		msg.what = 17;
		msg.getData().putLong(this.getResources().getString(R.string.asset_id), assetId);
        msg.getData().putBoolean("geoAreas", true);
        
        try {
        	mBoundService.send(msg);
        } catch (RemoteException e) {
        	e.printStackTrace();
        }
	}
	
    private void doBindService() {
    	Intent intent = new Intent(this, RemoteDataSyncService.class);
        // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected fires
        // asynchronously after this call returns.
        bindService(intent, mConnection, Activity.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        if (mConnection != null) {
        	unbindService(mConnection);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// The layout must be set before any findViewById below.
		setContentView(R.layout.message_history_layout);

		// Restore from a Bundle.
		if (savedInstanceState != null) {
			// Saved state takes precedence over the launching intent, so a rotated activity keeps
			// the history it had and skips the initial request.
			validUser = savedInstanceState.getParcelable("validUser");
			assetId = savedInstanceState.getLong(this.getResources().getString(R.string.asset_id));
			assetName = savedInstanceState.getString("asset_name");

			Parcelable[] parcelableArray = savedInstanceState.getParcelableArray("messageHistory");
			if (parcelableArray != null)
			{
				messageHistory = new MessageHistoryItem[parcelableArray.length];
				System.arraycopy(parcelableArray, 0, messageHistory, 0, parcelableArray.length);
			}
		} else {
			Intent intent = getIntent();
			if (intent != null) {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						validUser = extras.getParcelable("validUser");
						assetId = extras.getLong(this.getResources().getString(R.string.asset_id));
						assetName = extras.getString("asset_name");
						
						// The launcher may pass a history it already loaded; when present, the
						// connection callback won't request one.
						Parcelable[] parcelableArray = intent.getParcelableArrayExtra("messageHistory");
						if (parcelableArray != null)
						{
							messageHistory = new MessageHistoryItem[parcelableArray.length];
							System.arraycopy(parcelableArray, 0, messageHistory, 0, parcelableArray.length);
						}
					}
			}
		}
		
		// getActionBar is only available from Honeycomb on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		getActionBar().setDisplayHomeAsUpEnabled(true);

		this.setTitle("Messaging - " + assetName);
		
		//Create and register the data received intent filter/receiver.
		createAndRegisterIntentReceiver();
		
		final TextView lengthTextField = (TextView) findViewById(R.id.messageLength);  
	     
		
		final EditText mEditText = (EditText) findViewById(R.id.editMessage);  
		
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The counter shows 150 minus the current length: 12 typed characters show 138,
				// and 160 would show -10 because nothing here caps the input.
				int currLength = s.length();
				// Remaining characters out of 150
				lengthTextField.setText(String.valueOf(150 - currLength));
			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			
		});
		final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.messageFormNameRadioGroup);
		ImageButton sendMessageButton = (ImageButton)findViewById(R.id.send);
		sendMessageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The yes/no radio button selects YesNoNotification; any other choice, including
				// none, selects Notification.
				String messageFormName = radioGroup.getCheckedRadioButtonId() == R.id.messageFormYesOrNo ? 
						"YesNoNotification" : "Notification";
				String messageText = mEditText.getText().toString();
				// Only an empty string is refused here; whitespace-only text passes.
				if (messageText.equals(""))
				{
					Toast.makeText(getApplicationContext(), "Please enter some message text", Toast.LENGTH_SHORT).show();
				}
				else if (mBoundService != null)
				{
					// When the service is unbound the click does nothing and the text stays;
					// otherwise the field is cleared and the keyboard hidden before the request is
					// sent.
					mEditText.setText("");
					InputMethodManager inputManager = (InputMethodManager)
				            getSystemService(Context.INPUT_METHOD_SERVICE);

				    inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(),
				            0);
				    // The single asset is wrapped in an array because the send request carries a
				    // list of asset ids.
				    sendTextMessage(new long[]{assetId}, messageFormName, messageText);
				}
			}
		});

		//Show the loading animation
		if (messageHistory != null)
			showMessageHistory();
		else
			showMainRefreshingIndicator();
		
		// Binding comes last, after the receiver is registered, so any broadcast answering the
		// connection callback's request has a receiver waiting.
		startAndBindService();
	}

	private void sendTextMessage(long[] assetIDs, String form, String text)
	{
		//Show the loading animation
		showMainRefreshingIndicator();
		
		// The message expires two hours from now
		Calendar calendar = Calendar.getInstance();
		// Adding to HOUR_OF_DAY carries into the date, so 23:30 becomes 01:30 on the following
		// day.
		calendar.add(Calendar.HOUR_OF_DAY, 2);
		// Formatted in GMT with a numeric zone suffix, so 10:15:00.000 GMT plus two hours gives a
		// time part of 12:15:00.000+0000.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String expirationTimeStamp = format.format(calendar.getTime());
		
		Message msg = new Message();
		msg.what = 15;
		Bundle data = msg.getData();
		// The bundle keys come from string resources and must match the keys the service reads.
		data.putLongArray(this.getResources().getString(R.string.asset_ids), assetIDs);
		data.putString(this.getResources().getString(R.string.message_form_name), form);
		data.putString(this.getResources().getString(R.string.message_text), text);
		data.putString(this.getResources().getString(R.string.message_expiration_timestamp), expirationTimeStamp);

		try {
			mBoundService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// The history is requested right after the send request; the sent broadcast later requests
		// it again.
		requestMessageHistory();
	}

	/**
	 * Show the 'Refreshing ...' indicator views.
	 */
	private void showMainRefreshingIndicator() {

		ViewGroup layout = (ViewGroup) findViewById(R.id.loadingHolder);
		// Each call adds another loading view to the holder; hideMainRefreshingIndicator removes
		// every child at once, however many were added.
		getLayoutInflater().inflate(R.layout.loading, layout, true);
	}

	/**
	 * Hide the 'Refreshing ...' indicator.
	 */
	private void hideMainRefreshingIndicator() {
		ViewGroup layout = (ViewGroup) findViewById(R.id.loadingHolder);
		layout.removeAllViews();
	}
	
	@Override
	protected void onDestroy() {
		// The receiver registered in onCreate stays active while the activity is stopped and is
		// released only here.
		unregisterReceiver(messageHistoryReceiver);
		doUnbindService();
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves the same keys that onCreate restores; a null history is saved as null, so the
		// restored activity requests it again once bound.
		savedInstanceState.putParcelable("validUser", validUser);
		savedInstanceState.putParcelableArray("messageHistory", messageHistory);			
		savedInstanceState.putLong(this.getResources().getString(R.string.asset_id), assetId);
		savedInstanceState.putString("asset_name", assetName);
	}
}
