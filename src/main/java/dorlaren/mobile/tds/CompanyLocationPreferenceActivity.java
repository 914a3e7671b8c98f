/*
 * Lets the user pick a company location and applies the choice through a bound
 * RemoteDataSyncService, sending it Messenger messages and hearing back through broadcasts.
 * onCreate starts and binds the service. Once connected, the activity asks for the location list
 * unless one was restored, and COMPANY_LOAD_COMPLETED hands that list to the fragment tagged
 * CompanyListFragment. Picking a location other than the stored one sends message 6 with a copied
 * ValidUser. The COMPANY_LOCATION_REFRESH reply then sends message 9, stores the location and
 * asset group in default SharedPreferences and finishes with the new user as the result. Error
 * broadcasts open dialogs whose buttons either retry through the service or return to FinActivity.
 */
package dorlaren.mobile.tds;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import dorlaren.mobile.tds.backend.services.RemoteDataSyncService;
import dorlaren.mobile.tds.backend.shared.CompanyLocation;
import dorlaren.mobile.tds.backend.shared.ValidUser;
import dorlaren.mobile.tds.fragment.AuthenticationFailureFragment;
import dorlaren.mobile.tds.fragment.CompanyLocationListFragment;
import dorlaren.mobile.tds.fragment.NoNetworkConnectionFragment;
import dorlaren.mobile.tds.fragment.ServerConnectionFailureDialogFragment;

public class CompanyLocationPreferenceActivity extends Activity
implements CompanyLocationSelectionListener, 
ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener,
AuthenticationFailureFragment.AuthenticationFailureOKSelectedListener,
NoNetworkConnectionFragment.NoNetworkConnectionOKSelectedListener{
	
	/**
	 * Messenger from the service's local binder, which every send to the service goes through. It
	 * is null until onServiceConnected runs and again after an unexpected disconnect.
	 */
	private Messenger mBoundService;
	private ChangeLocationReceiver changeLocationReceiver;
	/**
	 * Holds the locations from the last COMPANY_LOAD_COMPLETED broadcast and is kept across
	 * recreation. Null means no list has arrived, and the connect handler and the retry button
	 * both test this to decide whether to ask for the list again.
	 */
	private List<CompanyLocation> companyLocations;
	/**
	 * Comes from the launching intent or from saved state. Its credentials are copied into each
	 * change request, and it is returned unchanged when the already stored location is picked.
	 */
	private ValidUser validUser;
	
	private ServiceConnection mConnection = new ServiceConnection() {
	    // Called when the connection with the service is established
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	// The cast relies on the service handing back its LocalBinder from the same process.
	    	RemoteDataSyncService.LocalBinder binder = (RemoteDataSyncService.LocalBinder) service;
	    	mBoundService = binder.getMessenger();
//	    	Now we trigger a request for companies from the 
//	    	Remote Service
	    	if(companyLocations == null){
	    		// Skipped when a list was restored from saved state, so recreating the activity
	    		// doesn't fetch it again. Message 12 is the same request the retry button sends.
	    		Message msg = new Message();
		    	msg.what = 12;
		    	try {
					mBoundService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
	    	}
	    }

	    // Called when the connection with the service disconnects unexpectedly
	    public void onServiceDisconnected(ComponentName className) {
	    	mBoundService = null;
	    }
	};
	
	protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_location);
        
        // Saved state takes precedence over the intent, so after recreation the user and list come
        // from the bundle written by onSaveInstanceState.
        if(savedInstanceState != null){
        	validUser = savedInstanceState.getParcelable("validUser");
        	companyLocations = savedInstanceState.getParcelableArrayList("companyLocations");
        }
        else{
        	Bundle extras = getIntent().getExtras();
        	// Expects extras carrying "validUser", as CompanyLocationPreference supplies.
        	validUser = extras.getParcelable("validUser");
        }
        
        // "saved" is set only in onSaveInstanceState. A new list fragment is created on first
        // launch only; on recreation the FragmentManager has already restored the old one.
        if(savedInstanceState == null || !savedInstanceState.getBoolean("saved", false)){
        	FragmentManager manager = getFragmentManager();
	        CompanyLocationListFragment fragment = CompanyLocationListFragment.newInstance();
	        FragmentTransaction fragmentTransaction = manager.beginTransaction();
	        // The tag lets the load-completed receiver find this fragment later to hand it the
	        // list.
	        fragmentTransaction.replace(R.id.clFragmentHolder, 
	        		fragment, "CompanyListFragment");
	        fragmentTransaction.commit();
        }
        
//        Start the remote service if it isn't running, then bind to it
        Intent remoteServiceStart = 
    			new Intent(this,RemoteDataSyncService.class);
        // Starting the service as well as binding keeps it alive after this activity unbinds in
        // onDestroy.
        if(!RemoteDataSyncService.isRunning()){
        	startService(remoteServiceStart);
        }
    	Intent bindIntent = 
    			new Intent(this,RemoteDataSyncService.class);
    	// Binding is asynchronous, so mBoundService stays null until onServiceConnected.
    	// Selections made before then are ignored.
    	bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
    	
	}
	
	@Override
	protected void onDestroy(){
		// Releases the binding made in onCreate, matching the activity's lifetime.
		doUnbindService();
		super.onDestroy();
	}
	
	private void doUnbindService() {
        if (mConnection != null) {
            // Detach our existing connection.
            unbindService(mConnection);
        }
    }

	/**
	 * A null location, or one picked before the service connects, is ignored. The same location
	 * finishes at once. Only a different one goes to the service.
	 */
	public void companyLocationSelected(CompanyLocation companyLocation) {
		final SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext());

//		Message to ask the remote service to change the
//		company location
		Message baseMsg = new Message();
		
//		If it is different kick off remote change-else just finish
		String locationId = getResources().getString(R.string.prefs_company_location_id);
		// 0L is the fallback when no id has been stored yet. Example: if the stored id is 42 and
		// the user picks 42, the activity finishes with the current user; if the user picks 7,
		// message 6 goes out carrying the copied credentials with location id 7.
		Long existingCompanyLocationId = 
				prefs.getLong(locationId, 0L);
		
		if(companyLocation != null && mBoundService != null){
			if(!companyLocation.getObjectid().equals(
					existingCompanyLocationId)){
//				New selection, ask the service to change location
				baseMsg.what = 6;
				// Builds a fresh user rather than changing validUser, so the held user keeps the
				// old location until the service confirms through COMPANY_LOCATION_REFRESH.
				ValidUser newValidUserReq = new ValidUser();
				newValidUserReq.setEncryptedUserId(validUser.getEncryptedUserId());
				newValidUserReq.setUserId(validUser.getUserId());
				newValidUserReq.setPassword(validUser.getPassword());
				newValidUserReq.setCompanyLocationId(companyLocation.getObjectid());
				baseMsg.getData().putParcelable("validUser", newValidUserReq);
				try {
					// The outcome arrives later as a broadcast handled by ChangeLocationReceiver;
					// nothing here waits for it.
					mBoundService.send(baseMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} 
			else{
//				Just return it
				finishWithValidUser(validUser);
			}
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Tells onCreate not to create another list fragment on recreation.
		outState.putBoolean("saved", true);
		outState.putParcelable("validUser", validUser);
		// The list is only ever set from getParcelableArrayList or getParcelableArrayListExtra,
		// which return ArrayList, so the cast holds. A null list is stored as null.
		outState.putParcelableArrayList("companyLocations", 
				(ArrayList<? extends Parcelable>) companyLocations);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		validUser = savedInstanceState.getParcelable("validUser");
		companyLocations = 
				savedInstanceState.getParcelableArrayList("companyLocations");
	}
	
	@Override
	protected void onStop(){
		// Only forwards to the superclass. Receivers are handled in onPause and onResume, and the
		// binding in onDestroy.
		super.onStop();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	public void onNoNetworkConnectionOKSelected() {
//		Send back to fin screen
		Intent restart = 
				new Intent(this,FinActivity.class);
		// CLEAR_TOP removes the activities above an existing FinActivity in the task. finish()
		// still ends this screen in case FinActivity wasn't there.
		restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(restart);
		finish();
	}

	@Override
	public void onAuthenticationFailureOKSelected() {
//		Send back to the fin
		Intent restart = 
				new Intent(this,FinActivity.class);
		restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Same return path as the no-network button.
		startActivity(restart);
		finish();
	}
	
	@Override
	public void onServerConnectionFailureCancelSelected(int errorCode) {
//		Send back to the fin screen
		Intent restart = 
				new Intent(this,FinActivity.class);
		restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// errorCode is unused here; cancelling always goes back to FinActivity.
		startActivity(restart);
		finish();
	}

	@Override
	public void onServerConnectionFailureTryAgainSelected(Bundle arguments) {
		// A retry asks for the list again while none has been loaded. Otherwise it repeats the
		// location change for the user the dialog was given.
		if(companyLocations == null){
			Message msg = new Message();
	    	msg.what = 12;
	    	try {
				mBoundService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	} else {
			Message msg = new Message();
			msg.what = 6;
			// arguments is the Bundle the server-failure dialog was created with. For a change
			// failure it holds the user from the error broadcast, so the retry resends that user.
			msg.getData().putParcelable("validUser", arguments.getParcelable("validUser"));
			try {
				mBoundService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if (changeLocationReceiver == null){
			// One receiver instance is reused across pause/resume cycles and registered once for
			// each of four actions.
			changeLocationReceiver = new ChangeLocationReceiver();
		}
		
		
		IntentFilter changeCompanyLocationRefreshFilter = 
				new IntentFilter("dorlaren.mobile.tds.backend.services.COMPANY_LOCATION_REFRESH_INTENT");
		registerAppReceiver(changeLocationReceiver, changeCompanyLocationRefreshFilter);
		
//		Register for the error intents
		IntentFilter refreshErrorFilter = 
				new IntentFilter("dorlaren.mobile.tds.backend.services.COMPANY_LOCATION_CHANGE_ERROR_INTENT");
		registerAppReceiver(changeLocationReceiver, refreshErrorFilter);
		
		IntentFilter loadCompletedFilter = 
				new IntentFilter("dorlaren.mobile.tds.backend.services.COMPANY_LOAD_COMPLETED_INTENT");
		// The two load actions carry the location list or a load error code. The two change
		// actions carry the updated user or a change error code.
		registerAppReceiver(changeLocationReceiver, loadCompletedFilter);
		
		IntentFilter loadErrorFilter = 
				new IntentFilter("dorlaren.mobile.tds.backend.services.COMPANY_LOAD_ERROR_INTENT");
		registerAppReceiver(changeLocationReceiver, loadErrorFilter);
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
		// From API 33 the receiver is registered as not exported, so other apps' broadcasts don't
		// reach it. Older versions use the call without flags.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else{
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	protected void onPause(){
		if(changeLocationReceiver != null){
			// One unregister removes the receiver for all four filters, so a paused activity gets
			// no broadcasts and onResume can register again.
			unregisterReceiver(changeLocationReceiver);
		}
		
		super.onPause();
	}
	
	private void finishWithValidUser(ValidUser newValidUser){
//		We need to send the new valid user back to the parent activity
		Intent backToParent = new Intent();
		backToParent.putExtra("validUser", newValidUser);
		// setResult hands the user, under "validUser", to whichever activity started this one for
		// a result.
		setResult(RESULT_OK, backToParent);
		finish();
	}
	
	private class ChangeLocationReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent){
			// The action is tested against each string in turn. The first chain handles change
			// outcomes and the second handles load outcomes, so an intent matches at most one
			// branch.
			if(intent.getAction().equals(
					"dorlaren.mobile.tds.backend.services.COMPANY_LOCATION_REFRESH_INTENT")){
				ValidUser newUser = intent.getParcelableExtra("validUser");
				
//				Pass the updated valid user to the remote service
				
				Message msg = new Message();
				// Passes the confirmed user on to the service as message 9 before storing it
				// locally.
				msg.what = 9;
				msg.getData().putParcelable("validUser", newUser);
				
				try {
					mBoundService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				final SharedPreferences prefs = 
						PreferenceManager.getDefaultSharedPreferences(context);
				
//				Store the new company location information
				SharedPreferences.Editor companyEditor = 
						prefs.edit();
				String prefsCompanyLocationId = 
						getResources().getString(R.string.prefs_company_location_id);
				companyEditor.putLong(
						prefsCompanyLocationId, 
						newUser.getCompanyLocationId());
				companyEditor.putString(getResources().getString(R.string.prefs_company_location_name), 
						newUser.getCompanyLocationName());
				companyEditor.putLong(getResources().getString(R.string.prefs_asset_group_id), 
						newUser.getAssetGroupId());
				companyEditor.putString(getResources().getString(R.string.prefs_asset_group), 
						newUser.getAssetGroupName());
				// commit writes synchronously, so the values are saved before the activity
				// finishes.
				companyEditor.commit();
				
				finishWithValidUser(newUser);
			}
			else if(intent.getAction().equals(
					"dorlaren.mobile.tds.backend.services.COMPANY_LOCATION_CHANGE_ERROR_INTENT")){
				int errorCode = 
						intent.getIntExtra("errorCode", 57);
				ValidUser validUser = intent.getParcelableExtra("validUser");
				switch(errorCode){
				case 56:
//					No network connection
					FragmentManager manager = getFragmentManager();
					FragmentTransaction fragmentTransaction = manager.beginTransaction();
					NoNetworkConnectionFragment noNetworkConnectionFragment = new NoNetworkConnectionFragment();
					noNetworkConnectionFragment.show(fragmentTransaction, "noNetworkConnectionFragment");
					
					break;
				case 57:
//					Server connection failure
					FragmentManager serverFailManager = getFragmentManager();
					FragmentTransaction serverFailFragmentTransaction = 
							serverFailManager.beginTransaction();
					ServerConnectionFailureDialogFragment serverConnectionFragment = new ServerConnectionFailureDialogFragment();
//					Set up the arguments for the fragment
					Bundle arguments = new Bundle();
					// The dialog keeps the failed user in its arguments so Try Again can resend
					// it.
					arguments.putParcelable("validUser", validUser);
					serverConnectionFragment.setArguments(arguments);
					serverConnectionFragment.show(serverFailFragmentTransaction, "serverConnectionFailureFragment");
					break;
				case 58:
//					Fatal error, crash the application
					throw new RuntimeException("FatalException encountered");
				}
			}
			
			if(intent.getAction().equals(
					"dorlaren.mobile.tds.backend.services.COMPANY_LOAD_COMPLETED_INTENT")){
				// Stored as well as handed over, so the list survives recreation and later
				// connects and retries don't request it again.
				companyLocations = intent.getParcelableArrayListExtra("companyLocations");
//				Hand the loaded locations to the list fragment
				FragmentManager manager = getFragmentManager();
				CompanyLocationListFragment listFragment = 
						(CompanyLocationListFragment) manager.findFragmentByTag("CompanyListFragment");
				// If no fragment carries the tag, the list is only kept in companyLocations.
				if(listFragment != null){
					listFragment.setCompanyLocations(companyLocations);
				}				
			} else if(intent.getAction().equals(
					"dorlaren.mobile.tds.backend.services.COMPANY_LOAD_ERROR_INTENT")){
				int errorCode = 
						intent.getIntExtra("errorCode", 97);
				if(errorCode == 99){
//					Authentication failure
					handler.sendEmptyMessage(1);
				}
				else if(errorCode == 98){
//					No network connection
					handler.sendEmptyMessage(3);
				}
				else if(errorCode == 96){
//					Server connection failure
					handler.sendEmptyMessage(2);
				}
				else{
//					Something went wrong that we can't do anything about and isn't 
//					a positive authentication failure
					handler.sendEmptyMessage(4);
				}
			}
		}
		
	}

	/**
	 * Created with the main thread's Looper, since the activity is built on that thread. Each
	 * branch first looks up its dialog tag and shows the dialog only when none is present under
	 * that tag.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg){
			if(msg.what == 1){
//				Auth fail
				FragmentManager fragmentManager = getFragmentManager();
				AuthenticationFailureFragment authFailFragment = 
						(AuthenticationFailureFragment) 
						fragmentManager.findFragmentByTag("authenticationFailureFragment");
				
				if(authFailFragment == null){
//					Not already shown, display the fragment
					FragmentTransaction fragmentTransaction = 
							fragmentManager.beginTransaction();
					AuthenticationFailureFragment authenticationFailureFragment = new AuthenticationFailureFragment();
					authenticationFailureFragment.show(fragmentTransaction, "authenticationFailureFragment");
				}
			}
			else if(msg.what == 2 || msg.what == 4){
				FragmentManager fragmentManager = getFragmentManager();
				ServerConnectionFailureDialogFragment serverConnectionFailureFragment = 
						(ServerConnectionFailureDialogFragment) 
						fragmentManager.findFragmentByTag("serverConnectionFailureFragment");
				
				if(serverConnectionFailureFragment == null){
//					Not already shown, display the fragment
					FragmentTransaction fragmentTransaction = 
							fragmentManager.beginTransaction();
					ServerConnectionFailureDialogFragment serverConnectionFailureDialogFragment = 
							new ServerConnectionFailureDialogFragment();
					// These messages come from sendEmptyMessage, so the Bundle holds no
					// "validUser". With companyLocations still null, Try Again only requests the
					// list again.
					serverConnectionFailureDialogFragment.setArguments(msg.getData());
					serverConnectionFailureDialogFragment.show(fragmentTransaction, 
							"serverConnectionFailureFragment");
				}
			}
			else if(msg.what == 3){
//				NoNetwork
				FragmentManager fragmentManager = getFragmentManager();
				NoNetworkConnectionFragment noNetworkConnectionFragment = 
						(NoNetworkConnectionFragment) fragmentManager.findFragmentByTag(
								"noNetworkConnectionFragment");
				
				if(noNetworkConnectionFragment == null){
					FragmentTransaction fragmentTransaction = 
							fragmentManager.beginTransaction();
					NoNetworkConnectionFragment noNetworkFragment = 
							new NoNetworkConnectionFragment();
					noNetworkFragment.show(fragmentTransaction, "noNetworkConnectionFragment");
				}
			}
		}
	};
	
}
