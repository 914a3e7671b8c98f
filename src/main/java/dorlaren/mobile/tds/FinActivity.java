/*
 * Closes itself right after creation, so launching it displays nothing.
 */
package dorlaren.mobile.tds;

import android.app.Activity;
import android.os.Bundle;

public class FinActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        this.finish();
    }
}
