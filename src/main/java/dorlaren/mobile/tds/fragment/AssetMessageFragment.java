/*
 * Shows a dialog in which the user picks an asset from a spinner, chooses a plain or yes/no
 * message form, types text and sends it to the host activity through AssetMessageFragmentListener.
 * The asset names, their ids and the preselected offset come from the arguments bundle (or saved
 * state) under keys taken from string resources, and onSaveInstanceState writes them back under
 * the same keys. The spinner keeps messageAssetOffset current, and sendMessage turns that offset
 * into the id array handed to the listener. Both buttons call the listener first and then dismiss
 * the dialog.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dorlaren.mobile.tds.R;

public class AssetMessageFragment extends DialogFragment {
	
	/**
	 * Parallel arrays: assetNames[i] is the spinner label for assetIds[i], so both must have the
	 * same order and length.
	 */
	private String[] assetNames;
	private long[] assetIds;
	private RadioGroup radioGroup;
	private EditText editMessage;
	/**
	 * Index into assetIds of the chosen asset. The value -1 means no single asset, and sendMessage
	 * then passes the whole assetIds array.
	 */
	private int messageAssetOffset = -1;
	
	private AssetMessageFragmentListener mListener;
	
	 /**
	  * Implemented by the host activity. onAttach casts the activity to this interface, so
	  * attaching to any other activity throws at once rather than at the first button press.
	  */
	 public interface AssetMessageFragmentListener {
        public void sendTextMessage(long[] assetIds, String type, String payload);
        public void clearCancelMessage();
    }
	 
	 
	@Override
	public void onAttach(Activity activity) {
		// Verify that the host activity implements the callback interface
        super.onAttach(activity);
        try {
            // Instantiate the AssetMessageFragmentListener interface to verify that the host Activity has implemented the callback
            mListener = (AssetMessageFragmentListener)activity;
        } catch (ClassCastException e) {
            // In the event that the Activity has not implemented the interface, throw an exception to let developers know
            throw new ClassCastException(activity.toString() + " must implement AssetMessageFragmentListener");
        }
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Arguments win over saved state: the saved bundle is read only when the fragment was
		// created without arguments.
		Bundle args = getArguments();
		if (args != null)
		{
			assetNames = args.getStringArray(getResources().getString(R.string.asset_names));
			assetIds = args.getLongArray(getResources().getString(R.string.asset_ids));	
			messageAssetOffset = args.getInt(getResources().getString(R.string.message_asset_offset), -1);
		}
		else if (savedInstanceState != null)
		{
			assetNames = savedInstanceState.getStringArray(getResources().getString(R.string.asset_names));
			assetIds = savedInstanceState.getLongArray(getResources().getString(R.string.asset_ids));
			messageAssetOffset = savedInstanceState.getInt(getResources().getString(R.string.message_asset_offset), -1);
		}
		
		LayoutInflater iflater = getActivity().getLayoutInflater();

	    View mView = iflater.inflate(R.layout.asset_message, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setView(mView);
		
		 builder.setTitle("Send Message");

		 Spinner spinner = (Spinner) mView.findViewById(R.id.assetSpinner);
		 // The adapter lists assetNames in order, so spinner position p corresponds to
		 // assetIds[p].
		 spinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, assetNames));
		 if(messageAssetOffset != -1)
		 {
			spinner.setSelection(messageAssetOffset);
		 }
		 spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		 {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Each selection overwrites the offset. For example, choosing the third name
				// stores 2, so sendMessage sends assetIds[2] alone.
				messageAssetOffset = position;
			}


			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				messageAssetOffset = -1;
			}
			 
		 });
		
		 radioGroup = (RadioGroup)mView.findViewById(R.id.messageFormNameRadioGroup);
		 
		final TextView lengthTextField = (TextView)mView.findViewById(R.id.messageLength);
		 editMessage = (EditText)mView.findViewById(R.id.editMessage);
		 editMessage.addTextChangedListener(new TextWatcher()
		 {

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Show how many of the 150 characters are left
				lengthTextField.setText(String.valueOf(150 - s.length()));
				
			}
			 
		 });
		
		ImageButton sendButton = (ImageButton)mView.findViewById(R.id.send);
		sendButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Every state other than the yes/no button being checked sends the plain
				// "Notification" type, including when no button is checked.
				String checkedRadioName = "Notification";
				if(radioGroup.getCheckedRadioButtonId() == R.id.messageFormYesOrNo)
				{
					checkedRadioName = "YesNoNotification";
				}
				
				String messageText = editMessage.getText().toString();
				
				// Only an exact empty string is refused, and the dialog stays open. Text made only
				// of spaces is sent as typed.
				if(messageText.equals(""))
				{
					Toast toast = Toast.makeText(getActivity(), "Please enter some message text", Toast.LENGTH_SHORT);
					toast.show();
				}
				else
				{
					sendMessage(checkedRadioName, messageText);
				}
				
			}});

		ImageButton cancelButton = (ImageButton)mView.findViewById(R.id.clearOrCancel);
		cancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				clearOrCancelHistory();
			}});
        
        return builder.create();
		
	}
	
	/**
	 * Tells the host to clear or cancel before the dialog is closed.
	 */
	protected void clearOrCancelHistory()
	{
		// Send the event to the host activity
		mListener.clearCancelMessage();
		this.getDialog().dismiss();
	}

	protected void sendMessage(String messageType, String messageText)
	{
		// Example: with assetIds {11, 22, 33}, offset 1 sends {22} and offset -1 sends all three
		// ids.
		if(messageAssetOffset == -1)
		{
			mListener.sendTextMessage(assetIds, messageType, messageText);
		}
		else
		{
			long[] assetIdsArray = new long[1];
			assetIdsArray[0] = assetIds[messageAssetOffset];
			mListener.sendTextMessage(assetIdsArray, messageType, messageText);
		}
		this.getDialog().dismiss();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// These keys match the ones onCreateDialog reads, so a dialog recreated without arguments
		// restores the names, ids and current offset.
		savedInstanceState.putStringArray(getResources().getString(R.string.asset_names), assetNames);
		savedInstanceState.putLongArray(getResources().getString(R.string.asset_ids), assetIds);
		savedInstanceState.putInt(getResources().getString(R.string.message_asset_offset), messageAssetOffset);
	}
	
}
