/*
 * Turns an array of MessageHistoryItem into chat-bubble rows for the conversation list. Count and
 * item lookups read the array passed to the constructor directly. getView reuses or inflates a
 * message_history_row view and styles it by item type. Type 1 items become yellow, left-aligned
 * bubbles with a status line chosen from the message status. Every other type becomes a green,
 * right-aligned bubble with a driver-response prefix and no status line.
 */
package dorlaren.mobile.tds;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorlaren.mobile.tds.backend.shared.MessageHistoryItem;
import dorlaren.mobile.tds.backend.shared.MessageThread;

public class MessageHistoryAdapter extends ArrayAdapter<MessageHistoryItem>{

	    @Override
		public int getCount() {
			// Overridden to read the array stored by the constructor, so the list sizes itself
			// from that array and a null array can't be used.
			return messageHistory.length;
		}
		@Override
		public MessageHistoryItem getItem(int index) {
			return messageHistory[index];
		}
	    /**
	     * The activity is kept so status strings can be read from its resources.
	     */
	    private final Activity context; 
	    private MessageHistoryItem[] messageHistory;
	    public MessageHistoryAdapter(Activity context, int resource, MessageHistoryItem[] objects) 
	    {
	    	super(context, resource, objects);
	    	this.messageHistory = objects;
	    	this.context = context;
	    	
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        // Check if an existing view is being reused, otherwise inflate the view
	        if (convertView == null) {
	            
	        	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
	        		      Context.LAYOUT_INFLATER_SERVICE);
	        	// Inflating with the parent but without attaching lets the list's layout
	        	// parameters apply while the list stays in charge of adding the row.
	        	convertView = inflater.inflate(R.layout.message_history_row, parent, false);	
	        }
	        
	        // Lookup the item view objects
	        LinearLayout wrapper = (LinearLayout) convertView.findViewById(R.id.wrapper);
	        LinearLayout messageWrapper = (LinearLayout) convertView.findViewById(R.id.messageWrapper);
	        LinearLayout messageDateWrapper = (LinearLayout) convertView.findViewById(R.id.messageDateWrapper);

	        // Populate the data into the template view using the data object
	        MessageHistoryItem mhi = getItem(position);
	        
	        TextView messageTextView = (TextView) convertView.findViewById(R.id.message);
	        TextView messageDateTextView = (TextView) convertView.findViewById(R.id.messageDate);
	        TextView messageStatusTextView = (TextView) convertView.findViewById(R.id.messageStatus);
	        
	        String messageDate = mhi.getMessageDate();
	        messageDateTextView.setText(messageDate);
	        
	        // Type 1 is a message sent to the driver; anything else is a driver response
	        if (mhi.getType() == 1)
	        {
	        	messageTextView.setText(mhi.getMessageText());
	        	messageWrapper.setBackgroundResource(R.drawable.bubble_yellow);
	        	wrapper.setGravity(Gravity.LEFT);
	        	messageDateWrapper.setGravity(Gravity.LEFT);
	        	
	        	// Expired, awaiting-response and awaiting-delivery statuses show a resource
	        	// string; a received response hides the status line.
	        	switch(mhi.getMessageStatus())
	        	{
	        	case MessageThread.MESSAGE_EXPIRED_WITHOUT_DELIVERY: //Message expired
	        		
	        		messageStatusTextView.setVisibility(View.VISIBLE);
	        		messageStatusTextView.setText(context.getResources().getString(R.string.expired_without_delivery));
	        			        		
	        		break;
	        	case MessageThread.RESPONSE_RECEIVED_FROM_DRIVER: //Responded
	        		messageStatusTextView.setText("");
	        		messageStatusTextView.setVisibility(View.GONE);
	        		
	        		break;	        		
	        	case MessageThread.AWAITING_DRIVER_RESPONSE: //Message still waiting for driver to respond
	        		messageStatusTextView.setVisibility(View.VISIBLE);
	        		messageStatusTextView.setText(context.getResources().getString(R.string.awaiting_driver_response));
	        		
	        		break;
	        	case MessageThread.AWAITING_DELIVERY: //Message still waiting for delivery
	        		messageStatusTextView.setVisibility(View.VISIBLE);
	        		messageStatusTextView.setText(context.getResources().getString(R.string.awaiting_delivery));
	        		
	        		break;
	        	default:
	        		break;
	        	}
	        }
	        else
	        {
	        	messageTextView.setText("Driver Responded: " + mhi.getMessageText());
	        	messageWrapper.setBackgroundResource(R.drawable.bubble_green);
	        	wrapper.setGravity(Gravity.RIGHT);
	        	// The date stays left-aligned for both types; only the bubble wrapper switches
	        	// sides.
	        	messageDateWrapper.setGravity(Gravity.LEFT);
	        	messageStatusTextView.setVisibility(View.GONE);

	        }
	        
	        // Return the completed view to render on screen
	        return convertView;
	    }
	}
