/*
 * Keeps process-wide state in static fields: a database adapter opened when the application is
 * created, and a geo area array shared through synchronized static accessors. It also builds a
 * Google Analytics tracker from the R.xml.tracker configuration the first time one is requested.
 */
package dorlaren.mobile.tds;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import dorlaren.mobile.tds.backend.androidsqlite.DBAdapter;
import dorlaren.mobile.tds.backend.domain.GeoArea;

public class MyApp extends Application {
	private Tracker tracker;

    public MyApp() {
          super();
    }

    public static GeoArea[] geoAreas;  

    @Override    
    public void onCreate() {        
                super.onCreate();    
                // Application.onCreate runs before any activity starts, so getDB returns this
                // adapter once startup is done.
                if (openHelper == null)
                {
                	openHelper = new DBAdapter(this);
                	openHelper.open();
                }
    }
    
    public static synchronized DBAdapter getDB()
    {
    	return openHelper;
    }
    public static DBAdapter openHelper;
    

    public static synchronized GeoArea[] getGeoareas() {
        return geoAreas;
    }

    public static synchronized void setGeoareas(GeoArea[] g) {
    	geoAreas = g;
    }
    
    
    synchronized public Tracker getTracker() {
        if (tracker == null) {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        	tracker = analytics.newTracker(R.xml.tracker);
        }
        return tracker;
    }
}
