package dorlaren.mobile.tds;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

public class UnhideableMediaController extends MediaController { 

	private MyMediaPlayerControl myMediaPlayerControl;

	public UnhideableMediaController(Context context) {

	    super(context);

    }

	public UnhideableMediaController(Context context, boolean useFastForward) {

	    super(context, useFastForward);

    }

	// Override hide() with something that does not hide the controller

	//         so the controls stay visible

	@Override

	public void hide() {

		System.out.print("hello");
	
	}
	
	// Need to override this because we've overridden the regular hide() method,

	//         so this is how we'll dismiss the menu when playback is complete

	public void release() {

        // Only this path really hides the controller, because hide() is overridden not to.
        super.hide();

	}

	@Override

	public boolean dispatchKeyEvent(KeyEvent event) {

		int keyCode = event.getKeyCode();
	
		// BACK and MENU are consumed here and never reach MediaController; clearCancelHistory runs
		// instead. setMyMediaPlayerControl must be called before any key arrives.
		if(keyCode ==  KeyEvent.KEYCODE_BACK 
				|| keyCode ==  KeyEvent.KEYCODE_MENU){
			myMediaPlayerControl.clearCancelHistory();
			return true;
		}
	
		return super.dispatchKeyEvent(event);
	
	}

	public MyMediaPlayerControl getMyMediaPlayerControl() {
		return myMediaPlayerControl;
	}

	public void setMyMediaPlayerControl(MyMediaPlayerControl myMediaPlayerControl) {
		this.myMediaPlayerControl = myMediaPlayerControl;
	}
	
/**
 * Callback the owner supplies so the controller can react to BACK and MENU.
 */
public interface MyMediaPlayerControl{
	public void clearCancelHistory();
}

}
