package dorlaren.mobile.tds;

import android.app.Activity;
import android.app.FragmentTransaction;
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
import android.os.Parcelable;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import dorlaren.mobile.tds.backend.services.RemoteDataSyncService;
import dorlaren.mobile.tds.backend.shared.ValidUser;
import dorlaren.mobile.tds.fragment.AuthenticationFailureFragment;
import dorlaren.mobile.tds.fragment.NoNetworkConnectionFragment;
import dorlaren.mobile.tds.fragment.ServerConnectionFailureDialogFragment;

/**
 * This class is instantiated when the user needs to authenticate or re-authenticate.
 * The primary task of this class is to instantiate GUI components, define event
 * handlers for buttons, and hand the credentials to the bound RemoteDataSyncService
 * which performs the authentication in the background.
 */
public class SigninActivity extends Activity implements ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener, AuthenticationFailureFragment.AuthenticationFailureOKSelectedListener, NoNetworkConnectionFragment.NoNetworkConnectionOKSelectedListener {
	/**
	 * Request code for PasswordExpiredActivity; onActivityResult matches on it.
	 */
	private static final int ACTIVITY_PASSWORD_EXPIRED = 4;

	private EditText mUsernameEdit;
	private EditText mPasswordEdit;
	private TextView mMessage;	
	private Messenger mBoundService;
	
	/**
	 * Passed as "loader" to the server failure dialog so it can report which request failed.
	 */
	public static final int VALID_USER_DATA_LOADER = 99;

	private ServiceConnection mConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	//Keep the service's Messenger so credentials can be sent to it
	        mBoundService = ((RemoteDataSyncService.LocalBinder)service).getMessenger();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
	        mBoundService = null;
	    }
	};
	
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Only the password-expired request is handled; any other request code is ignored.
	    switch (requestCode) {
	    
	    // If the result is OK, the password was changed so log in again with the new credentials
	    case ACTIVITY_PASSWORD_EXPIRED:  
	    	if (resultCode == RESULT_OK) {
	    		ValidUser validUser = data.getParcelableExtra("validUser");
	    	    // The returned user carries the new password, so login is retried with it without
	    	    // retyping.
	    	    attemptLogin(validUser.getUserId(), validUser.getPassword());
	    	} else {
	    	    //User press Cancel instead of OK, so they must authenticate again
	    		//Start FinActivity and finish so don't return here since need authentication to proceed
				Intent finActivityIntent = new Intent(this, FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(finActivityIntent);
				finish();
	    	}
	    }
	}

	/**
	 * Called when the activity is first created. This is where you should do all of your normal static
	 * set up: create views, bind data to lists, etc. This method is passed a
	 * Bundle object containing the activity's previous state, if that state
	 * was captured. Always followed by onStart().
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.login_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
        mMessage = (TextView) findViewById(R.id.message);
    	mUsernameEdit = (EditText) findViewById(R.id.username_edit);
    	mPasswordEdit = (EditText) findViewById(R.id.password_edit);
    	mMessage.setText(getMessage(null,null));
    	//Start the log in service
		Intent loginServiceIntent = new Intent(this, RemoteDataSyncService.class); 
		// Starting the service before binding keeps it running after this activity unbinds in
		// onDestroy.
		if (!RemoteDataSyncService.isRunning()) {
		  startService(loginServiceIntent);
		}
		bindService(new Intent(this, RemoteDataSyncService.class), mConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Event handler for Login button click.
     */
    public void handleLogin(final View view) {
    	//Get user-entered name and password
    	final String username = mUsernameEdit.getText().toString().toUpperCase();
    	final String password = mPasswordEdit.getText().toString();

        // Both fields must be non-empty; otherwise getMessage says which one is missing.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			attemptLogin(username, password);
        } else {
            mMessage.setText(getMessage(username,password));
        }
    }
    
    /**
     * Shows the loading view, then sends message 5 with the credentials. The answer comes back as
     * a broadcast to DataUpdateReceiver, which removes the loading view.
     */
    private void attemptLogin(final String username, final String password) {
        if (mBoundService == null) return;
        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.loading, (ViewGroup)findViewById(R.id.loadingHolder), true);
    	final Message msg = new Message();
    	msg.what = 5;
    	Bundle data = new Bundle();
    	ValidUser validUser = new ValidUser();
    	validUser.setUserId(username);
    	validUser.setPassword(password);
    	data.putParcelable("validUser",validUser);
		msg.setData(data);
		try {
			// mBoundService is set only once onServiceConnected has run.
			mBoundService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * A null user means the credentials were rejected. On success the user is returned to the
     * caller with RESULT_OK.
     */
    private void onAuthenticationResult(ValidUser validUser) {
    	if (validUser != null) {
    		//Authentication succeeded          
            final Intent res = new Intent();
            res.putExtra("validUser", validUser);
            // The user's capabilities came with the sign-in; MapActivity turns its features on from them.
            res.putExtra("capabilityModels", capabilityModels);
            setResult(RESULT_OK, res);
            finish();
    	} else {
    		//Authentication failed.
            mMessage.setText(getText(R.string.login_activity_loginfail_text_both));
    	}
    }
    
    /**
     * Returns null when both fields are filled, which leaves the message empty.
     */
    private CharSequence getMessage(final String username, final String password) {
        CharSequence msg = null;
        if (TextUtils.isEmpty(username)) {
            // If no username, then we ask the user to log in using an appropriate service.
            msg = getText(R.string.login_activity_newaccount_text);
        } else if (TextUtils.isEmpty(password)) {
            // We have an account but no password
            msg = getText(R.string.login_activity_loginfail_text_pwmissing);
        } 
        return msg;
    }

    @Override
    protected void onDestroy() {
        doUnbindService();
    	super.onDestroy();
    }
    
    private void doUnbindService() {
        if (mConnection != null) {
            unbindService(mConnection);
            // Nulled after unbinding so a second call does not unbind again.
            mConnection = null;
        }
    }

	public void onNoNetworkConnectionOKSelected() {
		Intent finActivityIntent = new Intent(this, FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(finActivityIntent);
		finish();
	}
	
	public void onAuthenticationFailureOKSelected() {
		Intent finActivityIntent = new Intent(this, FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(finActivityIntent);
		finish();
	}
	
	public void onServerConnectionFailureCancelSelected(int loader) {
		Intent finActivityIntent = new Intent(this, FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(finActivityIntent);
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Like attemptLogin, but the fields are not checked for empty values. The credentials go into
	 * the bundle passed in and replace any "validUser" already there.
	 */
	public void onServerConnectionFailureTryAgainSelected(Bundle bundle) {    	//Get user-entered name and password
    	if (mBoundService == null) return;
    	final String username = mUsernameEdit.getText().toString().toUpperCase();
    	final String password = mPasswordEdit.getText().toString();
    	
        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.loading, (ViewGroup)findViewById(R.id.loadingHolder), true);
    	final Message msg = new Message();
    	msg.what = 5;
    	ValidUser validUser = new ValidUser();
    	validUser.setUserId(username);
    	validUser.setPassword(password);
    	bundle.putParcelable("validUser",validUser);
		msg.setData(bundle);
		try {
			mBoundService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
    private DataUpdateReceiver dataUpdateReceiver;
    private Parcelable[] capabilityModels;

    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        	// Both actions come to this one receiver; each first removes the loading view.
        	if (intent.getAction().equals("dorlaren.mobile.tds.backend.services.VALID_USER_DATA_REFRESH_INTENT")) {
    			ViewGroup loadingHolder = (ViewGroup)findViewById(R.id.loadingHolder);
    			if (loadingHolder != null) {
            		loadingHolder.removeAllViews();
            	}
                ValidUser validUser = intent.getParcelableExtra("validUser"); 
                capabilityModels = intent.getParcelableArrayExtra("capabilityModels");
                onAuthenticationResult(validUser);
        	} else if (intent.getAction().equals("dorlaren.mobile.tds.backend.services.VALID_USER_DATA_ERROR_INTENT")) {
    			ViewGroup loadingHolder = (ViewGroup)findViewById(R.id.loadingHolder);
    			if (loadingHolder != null) {
            		loadingHolder.removeAllViews();
            	}
                // A broadcast without an errorCode is treated as 57, a server communication
                // failure.
                final int errorCodeInt = intent.getIntExtra("errorCode", 57);
                final ValidUser validUser = intent.getParcelableExtra("validUser");
                switch (errorCodeInt) { 
                case 55:
                	//Authentication failed.
                    onAuthenticationResult(null);
                break;
                case 56:
                	//No network connection
    				FragmentTransaction ft = getFragmentManager().beginTransaction();
                    NoNetworkConnectionFragment noNetworkFragment = 
                            new NoNetworkConnectionFragment();
                    noNetworkFragment.show(ft, "noNetworkConnectionFragment");
                break;
                case 57:
                	//Communication with the server failed
    				FragmentTransaction serverFailureTransaction = getFragmentManager().beginTransaction();
                ServerConnectionFailureDialogFragment alertForConnectionFailure = new ServerConnectionFailureDialogFragment();
            	Bundle bundle = new Bundle();
            	bundle.putParcelable("validUser", validUser);
            	bundle.putInt("loader", VALID_USER_DATA_LOADER);
            	alertForConnectionFailure.setArguments(bundle);
                // The dialog gets the user and the loader id so that trying again can resend the
                // login.
                alertForConnectionFailure.show(serverFailureTransaction, "serverConnectionFailureFragment");
                    break;
                // 58 throws from onReceive on the main thread, ending the app's process.
                case 58:
                	//Fatal internal error
                	throw new RuntimeException("FatalException encountered");
                	
                //Launched when password has expired
                case 54:
                    // 54 opens PasswordExpiredActivity; its result returns under
                    // ACTIVITY_PASSWORD_EXPIRED.
                    Intent intentPasswordExpired = new Intent(getApplicationContext(), PasswordExpiredActivity.class);
                    intentPasswordExpired.putExtra("validUser", validUser);
                    startActivityForResult(intentPasswordExpired, ACTIVITY_PASSWORD_EXPIRED);  
                break;
                // Any other code is ignored and only the loading view is cleared.
                default:
                }

        	}
        }
    }
	    
	@Override
	protected void onResume() {
		super.onResume();
		//Create an instance of the broadcast receiver and listen for authentication results and errors
        if (dataUpdateReceiver == null) dataUpdateReceiver = new DataUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter("dorlaren.mobile.tds.backend.services.VALID_USER_DATA_REFRESH_INTENT"); 
        registerAppReceiver(dataUpdateReceiver, intentFilter);
        intentFilter = new IntentFilter("dorlaren.mobile.tds.backend.services.VALID_USER_DATA_ERROR_INTENT"); 
        registerAppReceiver(dataUpdateReceiver, intentFilter);

	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From TIRAMISU the export flag can be given; RECEIVER_NOT_EXPORTED stops other apps from
		// delivering these actions to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	
	@Override
	protected void onPause() {
        if (dataUpdateReceiver != null) unregisterReceiver(dataUpdateReceiver);
        super.onPause();

	}

}
