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
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dorlaren.mobile.tds.backend.services.RemoteDataSyncService;
import dorlaren.mobile.tds.backend.shared.ValidUser;
import dorlaren.mobile.tds.fragment.AuthenticationFailureFragment;
import dorlaren.mobile.tds.fragment.NoNetworkConnectionFragment;
import dorlaren.mobile.tds.fragment.ServerConnectionFailureDialogFragment;

/**
 * Activity which displays a new password/password confirmation form to end users.
 * If the new password and its confirmation match and are at least six characters long,
 * the new credentials are sent up to the app server on submit.
 * If the new credentials succeed in authentication, then return the validUser object received from the app server
 * to the calling parent activity ..
 */

public class PasswordExpiredActivity extends Activity 
	implements ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener,
			   AuthenticationFailureFragment.AuthenticationFailureOKSelectedListener, 
			   NoNetworkConnectionFragment.NoNetworkConnectionOKSelectedListener {
	
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";
	public static final int RESET_PASSWORD_DATA_LOADER = 0x61;

	private TextView mMessage;
	private ValidUser validUser;
	private EditText mConfirmPasswordEdit;
	private EditText mNewPasswordEdit;
	private DataUpdateReceiver dataUpdateReceiver;
	
	/*********************************************************************************************************************************
	 * Remote Data Synchronization service variables
	 ********************************************************************************************************************************/
    private Messenger mBoundService;
    
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            mBoundService = ((RemoteDataSyncService.LocalBinder) service).getMessenger();
        }
        
        public void onServiceDisconnected(ComponentName className) 
        {
            mBoundService = null;
        }
    };
    private static final String PASSWORD_RESET_COMPLETE_INTENT =
        	"dorlaren.mobile.tds.backend.services.PASSWORD_RESET_COMPLETE_INTENT";
	private static final String PASSWORD_RESET_ERROR_INTENT =
		"dorlaren.mobile.tds.backend.services.PASSWORD_RESET_ERROR_INTENT";
    
	public PasswordExpiredActivity() {
	}

	/*********************************************************************************************************************************
	 * The data synchronization service can send a beacon message via a registered intent broadcast to the registered receiver
	 * to indicate that new data is available for the requested task.
	 * 
	 * Receive the beacon message that contains the validUser object if the password reset/authentication operation was a success.
	 * 
	 * call onAuthenticationResult and be sure to send null if we can't validate userid/password
	 * 
	 * On a failed operation, an error code is sent back as part of the intent to the receiver.
	 * 
	 ********************************************************************************************************************************/
	private class DataUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(PASSWORD_RESET_COMPLETE_INTENT)) {
				ViewGroup layout = (ViewGroup)findViewById(R.id.loadingHolder);
				if (layout != null)
					layout.removeAllViews();
				ValidUser validUser = intent.getParcelableExtra("validUser");
				onAuthenticationResult(validUser);
			} else if (intent.getAction().equals(PASSWORD_RESET_ERROR_INTENT)) {
				
				ViewGroup layout = (ViewGroup)findViewById(R.id.loadingHolder);
				if (layout != null)
					layout.removeAllViews();
				
				// A missing error code is treated as a server connection error
				int errorCode = intent.getIntExtra("errorCode", 57);
				
				ValidUser validUser = intent.getParcelableExtra("validUser");
				
				switch (errorCode)
				{
				case 55: // authentication failure
					onAuthenticationResult(null);
					break;
				case 58: // fatal exception
					throw new RuntimeException("FatalException encountered");
				case 57: // server connection error

					//Show the dialog
					FragmentManager fm = getFragmentManager();
					FragmentTransaction fragmentTransaction = fm.beginTransaction();
					
					ServerConnectionFailureDialogFragment fragment = new ServerConnectionFailureDialogFragment();

					Bundle args = new Bundle();
					args.putParcelable("validUser", validUser);
					args.putInt("loader", RESET_PASSWORD_DATA_LOADER);
					fragment.setArguments(args);
					
					fragment.show(fragmentTransaction, "serverConnectionFailureFragment");
					break;
				case 56: // no network connection

					//Show the dialog
					fm = getFragmentManager();
					fragmentTransaction = fm.beginTransaction();
					NoNetworkConnectionFragment newFragment = new NoNetworkConnectionFragment();
					
					newFragment.show(fragmentTransaction, "noNetworkConnectionFragment");
					
					break;
				}
				
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Check if we have been passed a validUser object in the intent.
		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null)
				validUser = extras.getParcelable("validUser");
		}
		
		// Restore a saved instance of validUser on activity rotation
		if (savedInstanceState != null) {
			validUser = savedInstanceState.getParcelable("validUser");
		}
		
		// It's important to set this up before you call setContentView().
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.password_expired_activity);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_dialog_alert);

		mMessage = ((TextView) findViewById(R.id.message));

		((TextView) findViewById(R.id.current_userid))
				.setText(validUser.getUserId());
		((EditText) findViewById(R.id.existing_password_edit))
				.setText(validUser.getPassword());

		mNewPasswordEdit = (EditText) findViewById(R.id.new_password_edit);
		mConfirmPasswordEdit = (EditText) findViewById(R.id.confirm_password_edit);

		mMessage.setText(getMessage(mNewPasswordEdit.getText().toString(), mConfirmPasswordEdit.getText().toString()));
		
		Intent serviceIntent = new Intent(this, RemoteDataSyncService.class);
		if (!RemoteDataSyncService.isRunning())
			startService(serviceIntent);			
		bindService(serviceIntent, mConnection, Activity.BIND_AUTO_CREATE);
		
	}

	//handleLogin is called when the update button is clicked ..
	public void handleLogin(View view) {
		login();
	}
	
	/*********************************************************************************************************************************
	* 
	* Validates the new password and its confirmation and sends them, with the user's old password,
	* to the data synchronization service.
	* 
	********************************************************************************************************************************/
	private void login() {
		final String currentPassword = validUser.getPassword();
		final String newPassword = mNewPasswordEdit.getText().toString();
		final String confirm = mConfirmPasswordEdit.getText().toString();
		final CharSequence message = getMessage(newPassword, confirm);
		if (message != null) {
			//Display the error message to the end user.
			mMessage.setText(message);
		} else if (mBoundService != null) {
			ViewGroup layout = (ViewGroup)findViewById(R.id.loadingHolder);	
			LayoutInflater.from(this).inflate(R.layout.loading, layout, true);
			
			Message msg = new Message();
			msg.what=24;
			Bundle bundle = new Bundle();
			bundle.putParcelable("validUser", validUser);
			bundle.putString("oldPassword", currentPassword);
			bundle.putString("newPassword", newPassword);
			bundle.putString("confirm", confirm);
			msg.setData(bundle);
			try {
				mBoundService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called when the password reset/authentication process completes.
	 */
	private void onAuthenticationResult(ValidUser validUser) {
		if (validUser != null) {
			Intent intent = new Intent();
			intent.putExtra("validUser", validUser);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			//Display generic invalid credentials to user
			mMessage.setText(getText(R.string.login_activity_loginfail_text_both));
		}
	}

	/**
	 * Returns the message to be displayed at the top of the password expired dialog
	 */
	private CharSequence getMessage(final String newPassword, final String confirm) {
		
		if (TextUtils.isEmpty(newPassword))
			return getText(R.string.password_expired_activity_update_password_text);
		if (!TextUtils.equals(newPassword, confirm))
			return getText(R.string.password_expired_new_passwords_do_not_match);
		if (newPassword.length() < 6 || confirm.length() < 6)
			return getText(R.string.password_expired_minimum_length);
		
		return null;
	}

	@Override
	protected void onDestroy()
	{
		doUnbindService();
		super.onDestroy();
	}
	
    private void doUnbindService() 
    {
        if (mConnection != null) 
        {
        	unbindService(mConnection);
            mConnection = null;
        }
    }

	@Override
	public void onNoNetworkConnectionOKSelected() {

		Intent intent = new Intent(this, FinActivity.class);
		
		// Add new Flag to start new Activity
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	    startActivity(intent);
		
		this.finish();
	}

	@Override
	public void onAuthenticationFailureOKSelected() {

		Intent intent = new Intent(this, FinActivity.class);
		
		// Add new Flag to start new Activity
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	    startActivity(intent);
		
		this.finish();		
	}

	@Override
	public void onServerConnectionFailureCancelSelected(int loaderID) {

		Intent intent = new Intent(this, FinActivity.class);
		
		// Add new Flag to start new Activity
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	    startActivity(intent);
		
		this.finish();		
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelable("validUser", validUser);
	}
	@Override
	public void onServerConnectionFailureTryAgainSelected(Bundle bundle) {

		ViewGroup layout = (ViewGroup)findViewById(R.id.loadingHolder);	
		LayoutInflater.from(this).inflate(R.layout.loading, layout, true);

		login();
	}
	/**
	 * Constructs and registers the data update receiver ..
	 */
	@Override
    protected void onResume() {
		super.onResume();
        if (dataUpdateReceiver == null) 
        {
        	dataUpdateReceiver = new DataUpdateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter(PASSWORD_RESET_COMPLETE_INTENT);
        ContextCompat.registerReceiver(this, dataUpdateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        
        intentFilter = new IntentFilter(PASSWORD_RESET_ERROR_INTENT);
        ContextCompat.registerReceiver(this, dataUpdateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        
    }
	 /**
     * Unregisters the data update receiver ..
     */
    @Override
    protected void onPause() {
        if (dataUpdateReceiver != null) {
            unregisterReceiver(dataUpdateReceiver);
        }
        super.onPause();
    }
}
