/*
 * Runs as an Android service that takes requests from in-process clients as Messages, does the
 * remote work on a small thread pool, and reports each result or failure to the app as a broadcast
 * Intent. Requests reach handleMessage through a Messenger whose handler runs on the main looper.
 * For each request the service builds a loader from the current validUser and submits it to the
 * executor; the loader later calls one of the public callback methods here, which broadcasts the
 * outcome. The service keeps shared state across calls: the signed-in user, cached assets, asset
 * groups and monitor groups, the last asset refresh time and a counter of refreshes in flight.
 * Most requests need validUser to be set first by SET_VALID_USER, RESUME_AUTOREFRESH or a
 * completed user refresh.
 */
package dorlaren.mobile.tds.backend.services;

import android.app.Service;
import android.content.Intent;
import android.database.SQLException;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import dorlaren.mobile.tds.MyApp;
import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.androidsqlite.DBAdapter;
import dorlaren.mobile.tds.backend.domain.Asset;
import dorlaren.mobile.tds.backend.domain.GeoArea;
import dorlaren.mobile.tds.backend.domain.ReportData;
import dorlaren.mobile.tds.backend.remote.HTTPForbiddenAccessException;
import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.remote.ServerConnectionException;
import dorlaren.mobile.tds.backend.services.video.AssetVideoAvailabilityDataLoader;
import dorlaren.mobile.tds.backend.services.video.AssetVideoAvailabilityForDateDataLoader;
import dorlaren.mobile.tds.backend.services.video.VideoPlayListRequestLoader;
import dorlaren.mobile.tds.backend.services.video.VideoViewingRequestLoader;
import dorlaren.mobile.tds.backend.shared.Alert;
import dorlaren.mobile.tds.backend.shared.AssetGroup;
import dorlaren.mobile.tds.backend.shared.AssetHistory;
import dorlaren.mobile.tds.backend.shared.AssetVideoAvailability;
import dorlaren.mobile.tds.backend.shared.AssetVideoAvailabilityForDate;
import dorlaren.mobile.tds.backend.shared.CapabilityModel;
import dorlaren.mobile.tds.backend.shared.CompanyLocation;
import dorlaren.mobile.tds.backend.shared.MessageHistoryItem;
import dorlaren.mobile.tds.backend.shared.MessageThread;
import dorlaren.mobile.tds.backend.shared.TDSMonitorGroup;
import dorlaren.mobile.tds.backend.shared.ValidUser;
import dorlaren.mobile.tds.backend.shared.VideoAsset;
import dorlaren.mobile.tds.backend.shared.VideoViewingResponseModel;

public class RemoteDataSyncService extends Service {
	
	/**
	 * Returns the static running flag. It turns true in onStartCommand and false in onDestroy, so
	 * a client that has only bound to the service still sees false.
	 */
	static public boolean isRunning(){
		return running;
	}
	static private boolean running = false;
	private ValidUser validUser;
	private Asset[] assets;
	private AssetGroup[] assetGroups;
	private TDSMonitorGroup[] tdsMonitorGroups;
	/**
	 * Refresh timestamp reported by the last accepted assetsUpdated call for the current location.
	 * Each new AssetDataRefreshLoader is given its value. It is reset to 0 when the user, location
	 * or filters change, so the next loader is built with 0.
	 */
	private long assetRefreshedMillis = 0;
	
	/**
	 * Period of the repeating asset loader, in seconds, given to scheduleAtFixedRate with an
	 * initial delay of 0.
	 */
	private final long assetRefreshSeconds = 60;
	private ScheduledFuture<?> assetDataLoaderFuture; 
	private ScheduledThreadPoolExecutor executor;
	private ScheduledFuture<?> tdsMonitorsDataLoaderFuture;
	private ScheduledThreadPoolExecutor dbExecutor;
	/**
	 * Number of background refreshes in flight. Only backgroundRefreshInProgress and
	 * backgroundRefreshCompleted change it, and both are synchronized because loaders call them
	 * from executor threads.
	 */
	private int refreshCount = 0;
	/**
	 * Starts at 0, which equals neither ASSET_DATA nor TDS_MONITORS_DATA. Only TDS_MONITORS_DATA
	 * changes what restartScheduledTasks submits.
	 */
	private int focusData = 0;
	/**
	 * Values of Message.what that handleMessage understands. Any code not listed falls into the
	 * default case and is ignored.
	 */
	public final static int SET_VALID_USER = 1;
	public final static int SET_FOCUS_DATA = 2;
	public final static int MANUAL_ASSET_REFRESH = 3;
	public final static int MANUAL_ALERT_MONITOR_REFRESH = 4;
	public final static int REFRESH_VALID_USER = 5;
	public final static int CHANGE_COMPANY_LOCATION = 6;
	public final static int PAUSE_AUTOREFRESH = 7;
	public final static int RESUME_AUTOREFRESH = 8;
	public final static int VALID_USER_CHANGE_COMPANY_LOCATION = 9;
	public final static int VALID_USER_CHANGE_FILTERS = 10;
	public final static int ASSET_HISTORY_LOAD = 11;
	public final static int COMPANY_LOAD = 12;
	public final static int ENGINE_STATISTICS_REPORT_LOAD = 13;
	public final static int DATA_REQUEST = 14;
	public final static int SEND_MESSAGE_REQUEST = 15;
	public final static int MESSAGE_THREAD_HISTORY_REQUEST = 16;
	public final static int MESSAGE_HISTORY_REQUEST = 17;
	public final static int CAPABILITY_LOAD_REQUEST = 18;
	public final static int REQUEST_VIDEO = 19;
	public final static int VIDEO_PLAY_LIST_REQUEST = 20;
	public final static int ALERT_LOAD_FOR_EDIT = 21;
	public final static int ALERT_SAVE_REQUEST = 22;
	public final static int ASSET_VIDEO_AVAILABILITY_REQUEST = 23;
	public final static int RESET_PASSWORD_REQUEST = 24;
	/**
	 * Values a client sends with SET_FOCUS_DATA to say which data it shows.
	 */
	public final static int ASSET_DATA = 101;
	public final static int TDS_MONITORS_DATA = 102;
	final Messenger mMessenger;	
	/**
	 * These four error codes run from 96 to 99 with no gaps. signInErrorCode depends on that when
	 * it subtracts SERVER_NOT_RESPONDING_EXCEPTION to get an array index.
	 */
	public final static int FATAL_EXCEPTION = 97;
	public final static int SERVER_NOT_RESPONDING_EXCEPTION = 96;
	public final static int AUTHORIZATION_EXCEPTION = 99;
	public final static int NETWORK_NOT_CONNECTED_EXCEPTION = 98;
	private final IBinder mBinder = new LocalBinder();
    // Handler of incoming messages from clients.
    static class IncomingHandler extends Handler {
        /**
         * The weak reference keeps a queued message or the Messenger from holding the service in
         * memory once the system destroys it.
         */
        private final WeakReference<RemoteDataSyncService> mService; 
        IncomingHandler(RemoteDataSyncService service) {
        	// Using the main looper means every request is handled on the main thread, one message
        	// at a time. Two cases of handleMessage never run at the same time.
        	super(Looper.getMainLooper());
        	mService = new WeakReference<RemoteDataSyncService>(service);
        }
        @Override
        public void handleMessage(Message msg) {
            RemoteDataSyncService service = mService.get();
            if (service != null) {
                service.handleMessage(msg);
            } else {
                // If the service has been collected, the message goes to the base Handler, which
                // does nothing with it, so the request is dropped.
                super.handleMessage(msg);
            }
        }
    }
	/**
	 * Clients in the same process cast the IBinder from onBind to this type and fetch the
	 * Messenger. From then on every request travels as a Message.
	 */
	public class LocalBinder extends Binder {
		public Messenger getMessenger(){return mMessenger;}
	} 
	/**
	 * The Messenger is built in the constructor, so it already exists by the time onBind hands out
	 * mBinder.
	 */
	public RemoteDataSyncService() {
		super();
		//messenger that hands client messages to this service
		mMessenger = new Messenger(new IncomingHandler(this));
	}

	/**
	 * The three-thread pool runs up to three loaders at once, including the repeating asset
	 * loader. The single-thread dbExecutor is created and shut down here but given no tasks in
	 * this class.
	 */
	public void onCreate(){
		executor = new ScheduledThreadPoolExecutor(3);
		executor.setMaximumPoolSize(3);
		dbExecutor= new ScheduledThreadPoolExecutor(1);
		dbExecutor.setMaximumPoolSize(1);
	}	
	
	/**
	 * With the default ScheduledThreadPoolExecutor policy, shutdown stops further runs of the
	 * periodic asset loader but still runs one-shot loaders that were already submitted.
	 */
	public void onDestroy(){
		executor.shutdown();
		dbExecutor.shutdown();
		running=false;
	}
	
	/**
	 * START_STICKY asks the system to restart the service after it kills it. The intent is
	 * ignored, so a restart with a null intent is harmless.
	 */
	public int onStartCommand(Intent intent, int flags, int startID){
		running = true;
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Cancels any repeating asset loader and starts a new one that runs at once and then every
	 * assetRefreshSeconds. Because the loader is rebuilt, it picks up the current filters and
	 * assetRefreshedMillis. Needs validUser to be non-null.
	 */
	private void manualAssetRefresh(){
		if (assetDataLoaderFuture!=null){
			assetDataLoaderFuture.cancel(true);
			backgroundRefreshCompleted();
			assetDataLoaderFuture = null;			
		}
		// The user's ids, filters and assetRefreshedMillis are read once here. Later changes to
		// the user affect only loaders built after the change.
		assetDataLoaderFuture = executor.scheduleAtFixedRate
		(
				new AssetDataRefreshLoader
				(getApplicationContext(), 
						validUser.getEncryptedUserId(), 
						validUser.getCompanyLocationId(),
						validUser.getAssetGroupId(), 
						validUser.getAssetFilters(),
						assetRefreshedMillis, this), 
				0L, assetRefreshSeconds, TimeUnit.SECONDS);
	}
	
	/**
	 * Starts a single TDS monitor load right away instead of a repeating one. Its result comes
	 * back through tdsMonitorsDataRefreshed.
	 */
	private void manualTDSMonitorRefresh(){
		if (tdsMonitorsDataLoaderFuture!=null){
			tdsMonitorsDataLoaderFuture.cancel(true);
			backgroundRefreshCompleted();
			tdsMonitorsDataLoaderFuture = null;
		}
		TDSMonitorDataLoader loader = new TDSMonitorDataLoader(
				getApplicationContext(), validUser.getEncryptedUserId(), validUser.getCompanyLocationId(),
				validUser.getAssetGroupId(), this);
		executor.submit(loader);
	}
	
	/**
	 * Does nothing until there is both a user and an executor. Each step is guarded, so calling
	 * this again after a resume or a focus change reloads only what is missing.
	 */
	private void restartScheduledTasks(){
		if (validUser!=null && executor!=null){
			// Geo areas are held by MyApp rather than by this service. They are fetched only while
			// that value is null, and VALID_USER_CHANGE_COMPANY_LOCATION sets it to null to force
			// a reload.
			if (MyApp.getGeoareas()==null){
				GeoAreaDataLoader geoareadataloader = new GeoAreaDataLoader(getApplicationContext(), 
						validUser.getEncryptedUserId(), validUser.getCompanyLocationId(), this);
				executor.submit(geoareadataloader);
			}			
			// assetGroups is null at first and after a location or filter change, so this is where
			// the groups get reloaded.
			if (assetGroups == null){
				AssetGroupsDataLoader assetgroupsdataloader = new AssetGroupsDataLoader(
						getApplicationContext(), validUser.getEncryptedUserId(), 
						validUser.getCompanyLocationId(), this);  
				executor.submit(assetgroupsdataloader);
			}
			// cancelScheduledLoaders clears this future, so the repeating loader is rescheduled
			// here only after a pause, a focus change or on first start.
			if (assetDataLoaderFuture==null){
				assetDataLoaderFuture = executor.scheduleAtFixedRate
						(
								new AssetDataRefreshLoader
								(getApplicationContext(), 
										validUser.getEncryptedUserId(), 
										validUser.getCompanyLocationId(),
										validUser.getAssetGroupId(), 
										validUser.getAssetFilters(),
										assetRefreshedMillis, this), 
								0L, assetRefreshSeconds, TimeUnit.SECONDS);
			}
			// Monitor data is loaded only while the client's focus is TDS_MONITORS_DATA, and as a
			// single run rather than a repeating one.
			if (focusData == TDS_MONITORS_DATA){
				TDSMonitorDataLoader loader = new TDSMonitorDataLoader(
						getApplicationContext(), validUser.getEncryptedUserId(), validUser.getCompanyLocationId(),
						validUser.getAssetGroupId(), this);
				executor.submit(loader);
			}
		}
	}
	
    /**
     * Reads its arguments from the message Bundle under fixed keys. Some keys are resource
     * strings, so the sender must build the Bundle with the same resources. Cases that read
     * validUser throw a NullPointerException if no user has been set yet.
     */
    public void handleMessage(Message msg) {
            switch (msg.what) {
            case SET_VALID_USER:
            	ValidUser vu = msg.getData().getParcelable("validUser");
            	// Resetting to 0 means the next asset loader is built with no previous refresh
            	// time.
            	assetRefreshedMillis = 0;
        		// May fill in the encrypted id from the local database cache, or clear it when the
        		// cache is older than five minutes. That result decides which branch runs next.
        		cachedUserStillValid(vu);
        		if (vu.getEncryptedUserId()==null){
        			// With no usable id the user is fetched from the server. On success
        			// validUserRefreshed runs the same two steps as the else branch.
        			validUserRefresh(vu);
        		} else {
        			setValidUser(vu);
        			loadCapabilities();
        		}
            	break;
            case SET_FOCUS_DATA:
            	setFocusData(msg.getData().getInt("focusData"));
            	break;
            case MANUAL_ASSET_REFRESH:
            	manualAssetRefresh();
            	break;
            case MANUAL_ALERT_MONITOR_REFRESH:
            	manualTDSMonitorRefresh();
            	break;
            case REFRESH_VALID_USER:
            	ValidUser refreshUser = msg.getData().getParcelable("validUser");
            	validUserRefresh(refreshUser);
        		break;
            case CHANGE_COMPANY_LOCATION:
            	// Loaders for the old location are stopped before the change request is submitted.
            	// The outcome arrives through companyLocationRefreshed or
            	// changeCompanyLocationError.
            	cancelScheduledLoaders();
            	ValidUser locationUser = msg.getData().getParcelable("validUser");
              	changeLocationRequest(locationUser);
            	break;
            case PAUSE_AUTOREFRESH:{
            	cancelScheduledLoaders();
            	} break;
            case RESUME_AUTOREFRESH:
            	ValidUser resumeUser= msg.getData().getParcelable("validUser");
            	// A user the service already holds takes priority over the one in the message. The
            	// message's user only fills in when the service has none, for example after a
            	// restart.
            	if (validUser == null){
            		validUser =  resumeUser;
            	}
            	restartScheduledTasks();
            	break;
            case VALID_USER_CHANGE_COMPANY_LOCATION:
            	ValidUser relocatedUser = msg.getData().getParcelable("validUser");
            	// Clearing every cache makes the next restartScheduledTasks reload geo areas and
            	// asset groups for the new location. A loader already running keeps its old
            	// location id, and the location checks in the callbacks drop its results.
            	assetRefreshedMillis = 0;
            	assets= null;
            	assetGroups=null;
            	tdsMonitorGroups=null;
            	MyApp.setGeoareas(null);
        		cachedUserStillValid(relocatedUser);
        		// Here the cached user skips loadCapabilities and goes straight to the
        		// VALID_USER_DATA_REFRESH_INTENT broadcast, unlike SET_VALID_USER.
        		if (relocatedUser.getEncryptedUserId()==null){
        			validUserRefresh(relocatedUser);
        		} else {
        			setValidUser(relocatedUser);
        			Intent intent = new Intent(VALID_USER_DATA_REFRESH_INTENT);
        			intent.putExtra("validUser", validUser);
        			sendBroadcast(intent);
        		}
            	break;
            case VALID_USER_CHANGE_FILTERS:
            	ValidUser filterUser = msg.getData().getParcelable("validUser");
            	// Changes the existing validUser in place, so a user must already be set. Nothing
            	// is rescheduled here; the new filters take effect when a loader is next built by
            	// a manual refresh, a focus change or a resume after a pause.
            	validUser.setAssetGroupId(filterUser.getAssetGroupId());
            	validUser.setAssetGroupName(filterUser.getAssetGroupName());
            	validUser.setAssetFilters(filterUser.getAssetFilters());
            	assetRefreshedMillis = 0;
            	assets= null;
            	assetGroups= null;
            	tdsMonitorGroups= null;
            	break;
            case ASSET_HISTORY_LOAD:
            	Bundle b = msg.getData();
            	loadAssetHistory(b.getLong("assetId"), b.getString("startDate"),
            			          b.getInt("duration"), b.getBoolean("showAll") , b.getBoolean("restart"));
            	break;
            case COMPANY_LOAD:
            	loadCompanies();
            	break;
            case ENGINE_STATISTICS_REPORT_LOAD:	{
	           	b = msg.getData();
            	loadEngineStatistics(b.getLong("assetId"), b.getLong("assetGroupId"), 
            			b.getString("startDate"), b.getString("endDate"),
            			b.getBoolean("dailyTotals"), b.getBoolean("hourlyTotals"));
				} break;
            case DATA_REQUEST:
            	b = msg.getData();
            	// Each flag is checked on its own, and a missing key reads as false. One message
            	// can trigger up to four broadcasts or none.
            	if (b.getBoolean("assets"))
            		sendBroadcast(broadcastAssetData());
            	if (b.getBoolean("assetGroups"))
            		sendBroadcast(broadcastAssetGroupData());
            	if (b.getBoolean("geoAreas"))
            		sendBroadcast(broadcastGeoAreaData());
            	if (b.getBoolean("tdsMonitorGroups"))
            		sendBroadcast(broadcastTDSMonitorData());
            	break;
            case SEND_MESSAGE_REQUEST:
            	b=msg.getData();
            	sendTextMessage(
            			b.getLongArray(getResources().getString(R.string.asset_ids)),
            			b.getString(getResources().getString(R.string.message_text)),
            			b.getString(getResources().getString(R.string.message_form_name)),
            			b.getString(getResources().getString(R.string.message_expiration_timestamp))
            	);
            	break;
            case MESSAGE_THREAD_HISTORY_REQUEST:
            	loadMessageThreadHistory();
            	break;
            case MESSAGE_HISTORY_REQUEST:
            	loadMessageHistory(msg.getData().getLong(getResources().getString(R.string.asset_id)));
            	break;
            case CAPABILITY_LOAD_REQUEST:
            	b=msg.getData();
            	loadCapabilitiesRequest(
            			b.getStringArray(getResources().getString(R.string.capabilities)));
            	break;
            case REQUEST_VIDEO:
            	requestVideo();
            	break;
            case VIDEO_PLAY_LIST_REQUEST:
            	b=msg.getData();
            	requestVideoPlayList(b.getString("videoURL"));
            	break;
            case ALERT_LOAD_FOR_EDIT:
            	b=msg.getData();
            	loadAlertRequest(b.getLong("alertObjectId"));
            	break;
            case ALERT_SAVE_REQUEST:
            	b=msg.getData();
            	alertSaveRequest(b.getParcelable("alert"));
            	break;
            case  ASSET_VIDEO_AVAILABILITY_REQUEST:
            	b = msg.getData();
            	// Bundle.getLong returns 0 for a missing key. A message without startDate
            	// therefore takes the single-day branch: for example startDate absent gives
            	// fromDate 0, and videoDate is used instead.
            	Long assetId = b.getLong("assetId");
            	long fromDate = b.getLong("startDate");
            	if (fromDate>0){
	            	Date startDate = new Date(fromDate);
	            	Date endDate = new Date(b.getLong("endDate"));
	            	assetVideoAvailabilityRequest(assetId,startDate,endDate);
            	} else {
            		Date videoDate = new Date(b.getLong("videoDate"));
            		assetVideoAvailabilityForDateRequest(assetId,videoDate);
            	}
            	break;
            case RESET_PASSWORD_REQUEST:
            	b=msg.getData();
            	// Passes the user from the message rather than the field, so a password reset
            	// works before any user has been set.
            	this.resetPasswordRequest(
            			b.getParcelable("validUser"),
            			b.getString("oldPassword"),
            			b.getString("newPassword"),
            			b.getString("confirm")
            			);
            	break;
        default:
            break;			
            	
            }
    }
	
	
	/**
	 * The request runs with the user given in the message, not the current validUser.
	 */
	private void changeLocationRequest(ValidUser vu) {
		ChangeLocationDataLoader cld = 
				new ChangeLocationDataLoader(getApplicationContext(), vu, this);
		executor.submit(cld);
	}

	/**
	 * DATA_REFRESH_INTENT carries assets, asset groups or monitor groups. Receivers tell them
	 * apart by which extra is present, and the value may be null when nothing has been loaded.
	 */
	public Intent broadcastTDSMonitorData(){
		Intent intent = new Intent(DATA_REFRESH_INTENT);
		intent.putExtra("tdsMonitorGroups", tdsMonitorGroups);
		return intent;
	}

	/**
	 * Sends no extras; geoAreaDataRefreshed keeps the geo-area data in MyApp instead.
	 */
	public Intent broadcastGeoAreaData(){
		return new Intent(GEO_AREA_DATA_REFRESH_INTENT);
	}

	public Intent broadcastAssetGroupData(){
		Intent intent = new Intent(DATA_REFRESH_INTENT);
		intent.putExtra("assetGroups", assetGroups);
		return intent;
	}

	public Intent broadcastAssetData(){
		Intent intent = new Intent(DATA_REFRESH_INTENT);
		intent.putExtra("assets", assets);
		return intent;
	}

	/**
	 * cancel(true) interrupts a loader that is running. Each cancellation also counts down
	 * refreshCount the same way a finished refresh does, so a BACKGROUND_REFRESH_COMPLETED_INTENT
	 * may be sent here.
	 */
	public void cancelScheduledLoaders(){
		if (assetDataLoaderFuture!=null){
			assetDataLoaderFuture.cancel(true);
			backgroundRefreshCompleted();
			assetDataLoaderFuture = null;			
		}
		if (tdsMonitorsDataLoaderFuture!=null){
			tdsMonitorsDataLoaderFuture.cancel(true);
			backgroundRefreshCompleted();
			tdsMonitorsDataLoaderFuture = null;
		}		
	}

	/**
	 * A repeated value does nothing. A new value stops the scheduled loaders and restarts them,
	 * which rebuilds the asset loader and may start a monitor load.
	 */
	public void setFocusData(int focusData){
		if (this.focusData == focusData)
			return;//nothing has changed...keep moving
		cancelScheduledLoaders();
		this.focusData = focusData;
		restartScheduledTasks();
	}

	/**
	 * Asks for the capabilities listed by CapabilityModel.getPertinentCapabilities. The result
	 * comes back through capabilityModelDataLoaded, which sends the user data broadcast.
	 */
	private void loadCapabilities(){
			String [] capabilities = CapabilityModel.getPertinentCapabilities();
			loadCapabilitiesRequest(capabilities);			
	}
	
	/**
	 * This and the request methods below all follow one pattern: build a loader from the current
	 * user's encrypted id and location, submit it once, and let it report back through the
	 * matching callback in this class.
	 */
	private void loadCapabilitiesRequest(String[] capabilities){
		CapabilitiesDataLoader capabilitiesdataloader = new CapabilitiesDataLoader( 
			getApplicationContext(), validUser.getEncryptedUserId(), 
			capabilities, validUser.getCompanyLocationId(), this); 
		executor.submit(capabilitiesdataloader);				
	}
	
	/**
	 * handleMessage passes a primitive int that is boxed on the way in, so duration is never null
	 * when intValue is called.
	 */
	private void loadAssetHistory(Long assetId, String startDate, Integer duration, boolean showAll, boolean restart){
		AssetHistoryDataLoader ahld=
				new AssetHistoryDataLoader(getApplicationContext(), 
						validUser.getEncryptedUserId(),
						assetId, startDate, duration.intValue(), showAll, restart, this);
		executor.submit(ahld);
	}
	
	private void sendTextMessage(long[] assetIds, String messageText,
			String fromDisplayName, String messageExpirationDateAndTime) {
		SendMessageDataService sendMessageDataService = 
				new SendMessageDataService(getApplicationContext(), 
						validUser.getEncryptedUserId(), validUser.getCompanyLocationId(),
						assetIds, messageText, fromDisplayName, messageExpirationDateAndTime, this);
		executor.submit(sendMessageDataService);
	}
	private void loadMessageThreadHistory(){
		MessagingThreadDataLoader mtdl = new MessagingThreadDataLoader(getApplicationContext(), 
				validUser.getEncryptedUserId(), 
				validUser.getCompanyLocationId(), this);
		executor.submit(mtdl);
	}

	private void loadMessageHistory(Long assetId){
		MessageHistoryDataLoader mhdl = new MessageHistoryDataLoader(getApplicationContext(),
				validUser.getEncryptedUserId(), validUser.getCompanyLocationId(), assetId, this);
		executor.submit(mhdl);
	}
	
	private void loadAlertRequest(Long alertObjectIDParam){
		AlertDataLoader adl = new AlertDataLoader(getApplicationContext(), 
				validUser.getEncryptedUserId(), validUser.getCompanyLocationId(), 
				alertObjectIDParam, this);
		executor.submit(adl);
	}
	
	private void alertSaveRequest(Alert alert){
		SaveAlertDataService savealertdataservice=new
				SaveAlertDataService(getApplicationContext(), validUser.getEncryptedUserId(), 
						validUser.getCompanyLocationId(), alert, this);
		executor.submit(savealertdataservice);
	}
	
    private void assetVideoAvailabilityRequest(Long assetId, Date startDate, Date endDate){
    	AssetVideoAvailabilityDataLoader avadl = new AssetVideoAvailabilityDataLoader(
    			getApplicationContext(),
    			this.validUser.getEncryptedUserId(),
    			this.validUser.getCompanyLocationId(),
    			assetId, startDate, endDate, this);
    	this.executor.submit(avadl);
    }
    
    /**
     * Unlike the other request methods this one is public, so code holding the service can call it
     * directly. It still needs validUser to be set.
     */
    public void assetVideoAvailabilityForDateRequest(Long assetId, Date videoDate){
    	AssetVideoAvailabilityForDateDataLoader avadl = new AssetVideoAvailabilityForDateDataLoader(getApplicationContext(), 
    			this.validUser.getEncryptedUserId(), this.validUser.getCompanyLocationId(),
    			assetId, videoDate, this);
    	executor.submit(avadl);
    }

    private void resetPasswordRequest(ValidUser validUser, String oldPassword, String newPassword, String confirmPassword){
    	ResetPasswordDataLoader passwordresetloader = new ResetPasswordDataLoader(getApplicationContext(),
    			validUser, oldPassword, newPassword, confirmPassword, this);
    	this.executor.submit(passwordresetloader);
    }
    
    
	/**
	 * Reads nothing from the request message. The loader is built from fixed numeric arguments
	 * together with the user's id and location.
	 */
	private void requestVideo() {
		VideoViewingRequestLoader vvrl = new VideoViewingRequestLoader(
				getApplicationContext(), this.validUser.getEncryptedUserId(), 
				this.validUser.getCompanyLocationId(), 
				1030028934l, 323l, 1402661049289l, this);
		executor.submit(vvrl);
	}

	
	/**
	 * Sends only the URL, with no user credentials or location.
	 */
	private void requestVideoPlayList(String url) {
		VideoPlayListRequestLoader vprl = 
				new VideoPlayListRequestLoader(getApplicationContext(), url, this);
		executor.submit(vprl);
	}
	public void loadEngineStatistics(long assetId, long assetGroupId, String startDate,
			String endDate, boolean dailyTotals, boolean hourlyTotals) {
		EngineStatisticsReportDataLoader esrdl = 
				new EngineStatisticsReportDataLoader(getApplicationContext(),
						validUser.getEncryptedUserId(), validUser.getCompanyLocationId(),
						assetId, assetGroupId, startDate, endDate, 
						dailyTotals, hourlyTotals, this);
		executor.submit(esrdl);
	}
	
	
	private void loadCompanies(){
		CompanyLocationDataLoader cldl = 
				new CompanyLocationDataLoader(getApplicationContext(), 
						validUser.getEncryptedUserId(), this); 
		executor.submit(cldl);
	}
	
	private void setValidUser(ValidUser vu) { 
		this.validUser = vu;
	}

	/**
	 * Runs the user lookup on the executor. The result arrives through validUserRefreshed on
	 * success or validUserError on failure.
	 */
	private void validUserRefresh(ValidUser vu){
		ValidUserDataLoader ld = new ValidUserDataLoader(getApplicationContext(), vu, this); 
		executor.submit(ld);
	}
	
	/**
	 * Completes the user setup that SET_VALID_USER begins when it has no cached id. Loading
	 * capabilities is the step that finally sends VALID_USER_DATA_REFRESH_INTENT.
	 */
	public void validUserRefreshed(ValidUser validUser){
		setValidUser(validUser);
		loadCapabilities();
	}

	public void companyLocationRefreshed(ValidUser vu){
		Intent intent = new Intent(COMPANY_LOCATION_REFRESH_INTENT);
		intent.putExtra("validUser", vu);
		sendBroadcast(intent);
	}
	
	public void geoAreaDataRefreshed(Long companyLocationID, List<GeoArea> geoareas){
		// Results for any location other than the current one are dropped. When they are kept, the
		// data is stored in MyApp and the broadcast carries no extras.
		if (companyLocationID.equals(validUser.getCompanyLocationId())){
			Intent intent = new Intent(GEO_AREA_DATA_REFRESH_INTENT);
			MyApp.setGeoareas(geoareas.toArray(new GeoArea[0]));
			sendBroadcast(intent);
		}
	}

	/**
	 * Merges an update from the asset loader into the cached assets and then broadcasts the whole
	 * list. Updates from a different location are ignored. The timestamp is saved even when the
	 * update is empty, so later loaders get the newer value.
	 */
	public void assetsUpdated(Long companyLocationID, List<Asset> assetList, List<Integer> invalidIds, long assetRefreshDate ){
		if (companyLocationID.equals(validUser.getCompanyLocationId())){
			this.assetRefreshedMillis = assetRefreshDate;
			// If the update has neither removals nor changes, assets is left as it is, but the
			// current list is still broadcast.
			if ((invalidIds.size()>0) || (assetList.size()>0)){
				Set<Integer> invalids = new HashSet<Integer>(invalidIds);
				// When nothing is cached yet, the incoming list becomes the cache as received.
				if (assets!=null){
					//prune invalid ids and merge the updates:1. remove invalids 2. merge updates
					List<Asset> pruned = null;
					// Removes assets whose id is in the invalid set. With no invalid ids, the
					// fixed-size view from Arrays.asList is enough, because it is only read from
					// then on.
					if (!invalids.isEmpty()){
						pruned = new ArrayList<Asset>();
						for (Asset asset: assets){
							if (!invalids.contains(asset.getAssetId()))
								pruned.add(asset);
						}						
					} else {
						pruned = Arrays.asList(assets);
					}
					List<Asset> list = new ArrayList<Asset>();
					// Updated assets take the place of cached ones at the same position; matches
					// are found with indexOf, which relies on Asset.equals. Assets not yet in the
					// list are added at the end. Example: cached A1, A2, A3, invalid id 2, update
					// A3', A4. Pruning gives A1, A3; replacing gives A1, A3'; appending gives A1,
					// A3', A4.
					if (!assetList.isEmpty()){
						for (Asset asset:pruned){
							int i = assetList.indexOf(asset);
							if (i>-1) {
								list.add(assetList.get(i));
							} else {
								list.add(asset);
							}
						}
						for (Asset asset:assetList){
							if (!list.contains(asset))
								list.add(asset);
						}
					} else {
						// Only removals arrived, so the pruned list is the result.
						list=pruned;
					}
					assetList=list;
				}

				assets = (assetList).toArray(new Asset[0]);				
			}
			sendBroadcast(broadcastAssetData());
		}
	}
	
	
	public void tdsMonitorsDataRefreshed(Long companyLocationId, List<TDSMonitorGroup> alertMonitorList){
		if (companyLocationId.equals(this.validUser.getCompanyLocationId())){
			// Monitor groups are replaced in full rather than merged, but only when the location
			// matches.
			tdsMonitorGroups = alertMonitorList.toArray(new TDSMonitorGroup[0]);
			Intent intent = new Intent(DATA_REFRESH_INTENT);
			intent.putExtra("tdsMonitorGroups", tdsMonitorGroups);
			sendBroadcast(intent);
		}
	}
	public void assetHistoryLoadCompleted(List<AssetHistory> ah, boolean showAll, boolean restart){
		Intent i = new Intent(ASSET_HISTORY_LOAD_COMPLETED_INTENT);
		// Assumes the loader passes an ArrayList. Any other List type throws a ClassCastException
		// here. companyLoadCompleted makes the same assumption.
		i.putParcelableArrayListExtra("assetHistory", (ArrayList<? extends Parcelable>) ah);
		i.putExtra("showAll", showAll);
		i.putExtra("restart", restart);
		sendBroadcast(i);
	}

	public void companyLoadCompleted(List<CompanyLocation> companies){
		Intent i = new Intent(COMPANY_LOAD_COMPLETED_INTENT);
		i.putParcelableArrayListExtra("companyLocations", (ArrayList<? extends Parcelable>) companies);
		sendBroadcast(i);
	}

	/**
	 * Only the change from 0 to 1 sends the in-progress broadcast. For example, two loaders that
	 * overlap produce one in-progress broadcast and one completed broadcast.
	 */
	public synchronized void backgroundRefreshInProgress(){
		refreshCount++;
		if (refreshCount==1){
			sendBroadcast(new Intent(BACKGROUND_REFRESH_IN_PROGRESS_INTENT));
		}			
	}

	/**
	 * Only reaching 0 sends the completed broadcast. Extra calls can push the count below 0, and
	 * then no completed broadcast is sent until it climbs back to 0.
	 */
	public synchronized void backgroundRefreshCompleted(){
		refreshCount--;
		if (refreshCount==0){
			sendBroadcast(new Intent(BACKGROUND_REFRESH_COMPLETED_INTENT));
		}
	}

	/**
	 * Broadcast action names, each prefixed with the package name. Receivers must register for
	 * exactly these strings.
	 */
	public static final String VALID_USER_DATA_REFRESH_INTENT = 
														"dorlaren.mobile.tds.backend.services.VALID_USER_DATA_REFRESH_INTENT";
	public static final String VALID_USER_DATA_REFRESH_CHANGE_COMPANY_INTENT = 
													"dorlaren.mobile.tds.backend.services.VALID_USER_DATA_REFRESH_CHANGE_COMPANY_INTENT";

	public static final String DATA_REFRESH_INTENT = "dorlaren.mobile.tds.backend.services.DATA_REFRESH_INTENT";
	public static final String COMPLETE_REFRESH_IN_PROGRESS_INTENT = "dorlaren.mobile.tds.backend.services.COMPLETE_REFRESH_IN_PROGRESS_INTENT";
	public static final String COMPLETE_REFRESH_COMPLETED_INTENT = "dorlaren.mobile.tds.backend.services.COMPLETE_REFRESH_COMPLETED_INTENT";
	public static final String BACKGROUND_REFRESH_IN_PROGRESS_INTENT = "dorlaren.mobile.tds.backend.services.BACKGROUND_REFRESH_IN_PROGRESS_INTENT";

	public static final String BACKGROUND_REFRESH_COMPLETED_INTENT = "dorlaren.mobile.tds.backend.services.BACKGROUND_REFRESH_COMPLETED_INTENT";

	public static final String ASSET_GROUP_LOAD_ERROR_INTENT = "dorlaren.mobile.tds.backend.services.ASSET_GROUP_LOAD_ERROR_INTENT";
	public static final String ASSET_DATA_UPDATED_INTENT = "dorlaren.mobile.tds.backend.services.ASSET_DATA_UPDATED_INTENT";

	public static final String GEO_AREA_DATA_REFRESH_INTENT = "dorlaren.mobile.tds.backend.services.GEO_AREA_DATA_REFRESH_INTENT";
	public static final String ENGINE_STATISTICS_DATA_REFRESH_INTENT = 
			"dorlaren.mobile.tds.backend.services.ENGINE_STATISTICS_DATA_REFRESH_INTENT";
	public static final String ENGINE_STATISTICS_DATA_REFRESH_ERROR_INTENT = 
			"dorlaren.mobile.tds.backend.services.ENGINE_STATISTICS_DATA_REFRESH_ERROR_INTENT";
	public static final String MESSAGE_SENT_INTENT = "dorlaren.mobile.tds.backend.services.MESSAGE_SENT_INTENT";
	public static final String MESSAGE_SENT_ERROR_INTENT = "dorlaren.mobile.tds.backend.services.MESSAGE_SENT_ERROR_INTENT";
	public static final String MESSAGE_THREAD_HISTORY_LOAD_COMPLETED_INTENT = 
			"dorlaren.mobile.tds.backend.services.MESSAGE_THREAD_HISTORY_LOAD_COMPLETED_INTENT";
	public static final String MESSAGE_THREAD_HISTORY_LOAD_ERROR_INTENT = 
			"dorlaren.mobile.tds.backend.services.MESSAGE_THREAD_HISTORY_LOAD_ERROR_INTENT";
	public static final String MESSAGE_HISTORY_LOAD_COMPLETE_INTENT = 
			"dorlaren.mobile.tds.backend.services.MESSAGE_HISTORY_LOAD_COMPLETE_INTENT";
	public static final String MESSAGE_HISTORY_LOAD_ERROR_INTENT = 
			"dorlaren.mobile.tds.backend.services.MESSAGE_HISTORY_LOAD_ERROR_INTENT";
	public static final String CAPABILITY_LOAD_COMPLETE_INTENT = 
			"dorlaren.mobile.tds.backend.services.CAPABILITY_LOAD_COMPLETE_INTENT";
	public static final String CAPABILITY_LOAD_ERROR_INTENT =
			"dorlaren.mobile.tds.backend.services.CAPABILITY_LOAD_ERROR_INTENT";
	public static final String VIDEO_ASSET_LIST_LOAD_COMPLETE_INTENT = 
			"dorlaren.mobile.tds.backend.services.VIDEO_ASSET_LIST_LOAD_COMPLETE_INTENT";
	public static final String VIDEO_ASSET_LIST_LOAD_ERROR_INTENT = 
			"dorlaren.mobile.tds.backend.services.VIDEO_ASSET_LIST_LOAD_ERROR_INTENT";
	public static final String VALID_USER_DATA_ERROR_INTENT = 
			"dorlaren.mobile.tds.backend.services.VALID_USER_DATA_ERROR_INTENT";


	public static final String COMPANY_LOAD_COMPLETED_INTENT = 
			"dorlaren.mobile.tds.backend.services.COMPANY_LOAD_COMPLETED_INTENT";
	public static final String COMPANY_LOAD_ERROR_INTENT = 
			"dorlaren.mobile.tds.backend.services.COMPANY_LOAD_ERROR_INTENT";	
	public static final String ASSET_HISTORY_LOAD_COMPLETED_INTENT = 
			"dorlaren.mobile.tds.backend.services.ASSET_HISTORY_LOAD_COMPLETED_INTENT";
	public static final String ASSET_HISTORY_LOAD_ERROR_INTENT = 
			"dorlaren.mobile.tds.backend.services.ASSET_HISTORY_LOAD_ERROR_INTENT";
	public static final String COMPANY_LOCATION_REFRESH_INTENT = 
			"dorlaren.mobile.tds.backend.services.COMPANY_LOCATION_REFRESH_INTENT";
	public static final String COMPANY_LOCATION_CHANGE_ERROR_INTENT = 
			"dorlaren.mobile.tds.backend.services.COMPANY_LOCATION_CHANGE_ERROR_INTENT";
	public static final String VIDEO_VIEWING_REQUEST_COMPLETE_INTENT = 
			"dorlaren.mobile.tds.backend.services.VIDEO_VIEWING_REQUEST_COMPLETE_INTENT";
	public static final String VIDEO_VIEWING_REQUEST_ERROR_INTENT = 
			"dorlaren.mobile.tds.backend.services.VIDEO_VIEWING_REQUEST_ERROR_INTENT";
	public static final String ALERT_LOAD_COMPLETE_INTENT =
			"dorlaren.mobile.tds.backend.services.ALERT_LOAD_COMPLETE_INTENT";
	public static final String ALERT_LOAD_ERROR_INTENT = 
			"dorlaren.mobile.tds.backend.services.ALERT_LOAD_ERROR_INTENT";
	public static final String ALERT_SAVE_COMPLETE_INTENT =
			"dorlaren.mobile.tds.backend.services.ALERT_SAVE_COMPLETE_INTENT";
	public static final String ALERT_SAVE_ERROR_INTENT = 
			"dorlaren.mobile.tds.backend.services.ALERT_SAVE_ERROR_INTENT";
	public static final String ASSET_VIDEO_AVAILABILITY_LOAD_COMPLETE_INTENT = 
			"dorlaren.mobile.tds.backend.services.ASSET_VIDEO_AVAILABILITY_LOAD_COMPLETE_INTENT";
	public static final String ASSET_VIDEO_AVAILABILITY_LOAD_ERROR_INTENT = 
			"dorlaren.mobile.tds.backend.services.ASSET_VIDEO_AVAILABILITY_LOAD_ERROR_INTENT";
	public static final String ASSET_VIDEO_AVAILABILITY_FOR_DATE_LOAD_COMPLETE_INTENT = 
			"dorlaren.mobile.tds.backend.services.ASSET_VIDEO_AVAILABILITY_FOR_DATE_LOAD_COMPLETE_INTENT";
	public static final String ASSET_VIDEO_AVAILABILITY_FOR_DATE_LOAD_ERROR_INTENT = 
			"dorlaren.mobile.tds.backend.services.ASSET_VIDEO_AVAILABILITY_FOR_DATE_LOAD_ERROR_INTENT";
	public static final String PASSWORD_RESET_COMPLETE_INTENT = 
			"dorlaren.mobile.tds.backend.services.PASSWORD_RESET_COMPLETE_INTENT";
	public static final String PASSWORD_RESET_ERROR_INTENT =
			"dorlaren.mobile.tds.backend.services.PASSWORD_RESET_ERROR_INTENT";

	/**
	 * Asset groups are stored and broadcast only if they belong to the current location.
	 */
	public void assetGroupLoadCompleted(Long companyLocationID,List<AssetGroup> assetGroups) {
		if (companyLocationID.equals(validUser.getCompanyLocationId())){
			this.assetGroups = assetGroups.toArray(new AssetGroup[0]);
			Intent intent = new Intent(DATA_REFRESH_INTENT);
			intent.putExtra("assetGroups", this.assetGroups);
			sendBroadcast(intent);			
		}
	}

	/**
	 * Sends no broadcast. assetGroups stays null, so the next restartScheduledTasks submits
	 * another load. The geo-area and monitor failure callbacks below do nothing either.
	 */
	public void assetGroupLoadFailed(Throwable e) {
		
	}




	public void geoAreaDataRefreshFailed(Throwable e) {
	}

	public void tdsMonitorsDataRefreshFailed(Throwable e) {
		
	}

	/**
	 * Sends the original request arguments back with the error code, so a receiver can try the
	 * same history request again.
	 */
	public void assetHistoryLoadFailed(Throwable e, Long assetId, String startDate,
			int duration, boolean showAll, boolean restart) {
		int exceptionCode = this.getErrorCodeForException(e);
		Intent i = new Intent(ASSET_HISTORY_LOAD_ERROR_INTENT);
		i.putExtra("errorCode", exceptionCode);
		i.putExtra("assetId", assetId);
		i.putExtra("startDate", startDate);
		i.putExtra("duration", duration);
		i.putExtra("showAll", showAll);
		i.putExtra("restart", restart);
		sendBroadcast(i);			
	}
	
	/**
	 * PasswordExpiredActivity and CompanyLocationPreferenceActivity read the sign-in codes:
	 * 96 -> 57, 97 -> 58, 98 -> 56, 99 -> 55.
	 */
	private static int signInErrorCode(int exceptionCode){
		// The exception code minus SERVER_NOT_RESPONDING_EXCEPTION gives the array index:
		// server-not-responding maps to SERVER_CONNECTION_EXCEPTION, fatal to FATAL_EXCEPTION,
		// network to NO_NETWORK_EXCEPTION and authorization to AUTHORIZATION_EXCEPTION.
		// getErrorCodeForException returns only 96 to 99, so the index is always between 0 and 3.
		return new int[]{ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION,
				ExceptionHandlingRemoteDataService.FATAL_EXCEPTION,
				ExceptionHandlingRemoteDataService.NO_NETWORK_EXCEPTION,
				ExceptionHandlingRemoteDataService.AUTHORIZATION_EXCEPTION}[exceptionCode - SERVER_NOT_RESPONDING_EXCEPTION];
	}

	/**
	 * The first matching check wins, and anything else becomes FATAL_EXCEPTION. That includes a
	 * null Throwable, because instanceof is false for null.
	 */
	private int getErrorCodeForException(Throwable e){
		int errorCode = FATAL_EXCEPTION;
		if (e instanceof HTTPForbiddenAccessException)
			errorCode = AUTHORIZATION_EXCEPTION;
		else if (e instanceof NetworkNotConnectedException)
			errorCode = NETWORK_NOT_CONNECTED_EXCEPTION;
		else if (e instanceof ServerConnectionException)
			errorCode = SERVER_NOT_RESPONDING_EXCEPTION;
		return errorCode;
	}
	
	/**
	 * Converts the error to a sign-in code and sends back the user held by the loader, so the
	 * receiver can show the error for that user.
	 */
	public void changeCompanyLocationError(ChangeLocationDataLoader cld){
		Intent intent = new Intent(COMPANY_LOCATION_CHANGE_ERROR_INTENT);
		int exceptionCode = this.getErrorCodeForException(cld.getError());
		intent.putExtra("errorCode", signInErrorCode(exceptionCode));
		intent.putExtra("validUser", cld.getValidUser());
		sendBroadcast(intent);
	}

	/**
	 * Unlike the sign-in errors, this code is sent unconverted, as one of 96 to 99.
	 */
	public void companyLoadFailed(Throwable e) {
		int exceptionCode = this.getErrorCodeForException(e);
		Intent i = new Intent(COMPANY_LOAD_ERROR_INTENT);
		i.putExtra("errorCode", exceptionCode);

		sendBroadcast(i);					
	}

	public void engineStatisticsReportDataLoadCompleted(ReportData rd) {
		Intent intent = new Intent(ENGINE_STATISTICS_DATA_REFRESH_INTENT);
		intent.putExtra("reportData", rd);
		sendBroadcast(intent);
	}

	public void engineStatisticsReportDataLoadFailed(Throwable e) {
		sendBroadcast(new Intent(ENGINE_STATISTICS_DATA_REFRESH_ERROR_INTENT));
	}
	/**
	 * Updates vu in place from the local database when a cached user exists. If opening the
	 * database throws a SQLException, lastLoadMillis stays 0 and vu is not touched, so the
	 * encrypted id it arrived with decides the next step.
	 */
	private void cachedUserStillValid(ValidUser vu){
		DBAdapter db = MyApp.getDB();
		long lastLoadMillis = 0;
		try {
			db.open();
			lastLoadMillis = db.getLastLoadMillisForValidUser();
		} catch (SQLException e) {
		}
		if(lastLoadMillis>0){
			// The cached row is looked up by the incoming user id and password, and it overwrites
			// the profile fields on vu.
			ValidUser db_vu= db.getValidUser(vu.getUserId(), vu.getPassword());
			vu.setCompanyLocationId(db_vu.getCompanyLocationId());
			vu.setCompanyName(db_vu.getCompanyName());
			vu.setHomeViewModel(db_vu.getHomeViewModel());
			vu.setLocationName(db_vu.getLocationName());
			vu.setName(db_vu.getName());
			vu.setPassword(db_vu.getPassword());
			vu.setTimezoneId(db_vu.getTimezoneId());
			vu.setUserId(db_vu.getUserId());
			
			// Both calendars use one time zone, and getTimeInMillis is measured from the epoch
			// whatever the zone, so the difference does not depend on the zone.
			Calendar et = Calendar.getInstance(TimeZone.getTimeZone("US/Eastern"));
			Calendar last = Calendar.getInstance(TimeZone.getTimeZone("US/Eastern"));
			last.setTimeInMillis(lastLoadMillis);
			
			//there is a valid user cached, but is it valid enough?
			//5 minute window?
			if (((et.getTimeInMillis() - last.getTimeInMillis())/1000)<(60*5)){
				vu.setEncryptedUserId(db_vu.getEncryptedUserId());
			} else {
				vu.setEncryptedUserId(null);
			}
				
		}
	}

	/**
	 * The message callbacks that follow send no extras, only the action.
	 */
	public void messageSent() {
		sendBroadcast(new Intent(MESSAGE_SENT_INTENT));
	}

	public void messageSentError() {
		sendBroadcast(new Intent(MESSAGE_SENT_ERROR_INTENT));
	}

	/**
	 * Lists are turned into arrays before being put in the intent. threads and history must not be
	 * null.
	 */
	public void messageThreadDataLoaded(List<MessageThread> threads) {
		Intent intent = new Intent(MESSAGE_THREAD_HISTORY_LOAD_COMPLETED_INTENT);
		intent.putExtra("messageThreads", threads.toArray(new MessageThread[0]));
		sendBroadcast(intent);
	}

	public void messageThreadDataLoadFailed(Throwable e) {
		sendBroadcast(new Intent(MESSAGE_THREAD_HISTORY_LOAD_ERROR_INTENT));
		
	}
	public void messageHistoryDataLoaded(List<MessageHistoryItem> history) {
		Intent intent = new Intent(MESSAGE_HISTORY_LOAD_COMPLETE_INTENT);
		intent.putExtra("messageHistory", history.toArray(new MessageHistoryItem[0]));
		sendBroadcast(intent);
	}

	public void messageHistoryDataLoadFailed(Throwable e) {
		sendBroadcast(new Intent(MESSAGE_HISTORY_LOAD_ERROR_INTENT));
	}

	/**
	 * This broadcast is the last step of setting up the user and carries both the user and its
	 * capabilities. A failure sends VALID_USER_DATA_ERROR_INTENT with the user but no error code.
	 */
	public void capabilityModelDataLoaded(List<CapabilityModel> c) {
		Intent intent = new Intent(VALID_USER_DATA_REFRESH_INTENT);
		intent.putExtra("validUser", validUser);
		intent.putExtra("capabilityModels", c.toArray(new CapabilityModel[0]));
		sendBroadcast(intent);		
	}

	public void capabilityModelDataLoadFailed(Throwable e) {
		Intent intent = new Intent(VALID_USER_DATA_ERROR_INTENT);
		intent.putExtra("validUser", this.validUser);
		sendBroadcast(intent);			
	}

	public void alertLoaded(Alert a) {
		Intent intent = new Intent(ALERT_LOAD_COMPLETE_INTENT);
		intent.putExtra("alert", a);
		sendBroadcast(intent);		
	}

	public void alertLoadFailed(Throwable e) {
		sendBroadcast(new Intent(ALERT_LOAD_ERROR_INTENT));	
	}

	public void videoAssetsLoaded(VideoAsset[] va) {
		Intent intent = new Intent(VIDEO_ASSET_LIST_LOAD_COMPLETE_INTENT);
		intent.putExtra("videoAssets", va);
		sendBroadcast(intent);				
	}
	public void videoAssetsLoadFailed(Throwable e) {
		sendBroadcast(new Intent(VIDEO_ASSET_LIST_LOAD_ERROR_INTENT));			
	}
	public void videoViewingResponseReceived(VideoViewingResponseModel vrm) {
		Intent intent = new Intent(VIDEO_VIEWING_REQUEST_COMPLETE_INTENT);
		intent.putExtra("videoViewingResponse", vrm);
		sendBroadcast(intent);
	}

	public void videoViewingRequestFailed(Throwable e) {
		sendBroadcast(new Intent(VIDEO_VIEWING_REQUEST_ERROR_INTENT));
	}
	/**
	 * The flags are checked in order and the first true one sets the code. A loader with no flags
	 * set reports SERVER_CONNECTION_EXCEPTION.
	 */
	public void validUserError(ValidUserDataLoader vudl){
		Intent intent = new Intent(VALID_USER_DATA_ERROR_INTENT);
		intent.putExtra("validUser", vudl.getValidUser());
		int exceptionCode;
		if(vudl.hasAuthorizationException())
			exceptionCode=ExceptionHandlingRemoteDataService.AUTHORIZATION_EXCEPTION;
		else if (vudl.hasNetworkNotConnectedException())
			exceptionCode=ExceptionHandlingRemoteDataService.NO_NETWORK_EXCEPTION;
		else if(vudl.hasPasswordExpiredException())
			exceptionCode=ExceptionHandlingRemoteDataService.PASSWORD_EXPIRED_EXCEPTION;
		else if(vudl.hasFatalException())
			exceptionCode=ExceptionHandlingRemoteDataService.FATAL_EXCEPTION;
		else
			exceptionCode=ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION;			
		intent.putExtra("errorCode", exceptionCode);
		sendBroadcast(intent);						
	}
	public void alertSaved(Alert a) {
		Intent intent = new Intent(ALERT_SAVE_COMPLETE_INTENT);
		intent.putExtra("alert", a);
		sendBroadcast(intent);	
	}

	public void alertSaveError() {		
		sendBroadcast(new Intent(ALERT_SAVE_ERROR_INTENT));	
	}

	public void assetVideoAvailabilityLoaded(AssetVideoAvailability[] avaAr) {
		Intent intent = new Intent(ASSET_VIDEO_AVAILABILITY_LOAD_COMPLETE_INTENT);
 		intent.putExtra("assetVideoAvailability", avaAr);
		sendBroadcast(intent);			
	}

	public void assetVideoAvailabilityLoadFailed(Throwable e) {
		sendBroadcast(new Intent(ASSET_VIDEO_AVAILABILITY_LOAD_ERROR_INTENT));			
	}

	public void assetVideoAvailabilityForDateLoaded(AssetVideoAvailabilityForDate [] avad) {
		Intent intent = new Intent(ASSET_VIDEO_AVAILABILITY_FOR_DATE_LOAD_COMPLETE_INTENT);
 		intent.putExtra("assetVideoAvailabilityForDate", avad);
		sendBroadcast(intent);			
	}

	public void assetVideoAvailabilityForDateLoadFailed(Throwable e) {
		sendBroadcast(new Intent(ASSET_VIDEO_AVAILABILITY_FOR_DATE_LOAD_ERROR_INTENT));	
	}

	public void passwordResetSuccess(ValidUser vu) {
		Intent intent = new Intent(PASSWORD_RESET_COMPLETE_INTENT);
 		intent.putExtra("validUser", vu);
		sendBroadcast(intent);	
	}

	/**
	 * Converted the same way as a location change error, and sent with the loader's user rather
	 * than the service's validUser.
	 */
	public void passwordResetError(ResetPasswordDataLoader rpdl) {
		Intent intent = new Intent(PASSWORD_RESET_ERROR_INTENT);
		int exceptionCode = this.getErrorCodeForException(rpdl.getError());
		intent.putExtra("errorCode", signInErrorCode(exceptionCode));
		intent.putExtra("validUser", rpdl.getValidUser());
		sendBroadcast(intent);	
	}
}
