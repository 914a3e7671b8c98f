/*
 * Shows an engine statistics report built from a filter form and report data delivered by a
 * background sync service. On creation it restores filter values and report data from saved state
 * or the launching intent, and picks dual-pane mode (filter and report side by side, when the
 * layout has filterHolder) or single-pane mode. It then starts and binds the service. A filter
 * update is sent to the bound service's messenger, and a receiver registered while resumed takes
 * the resulting report or error broadcast and redraws the report fragment. Export menu items
 * download PDF or CSV copies of the same report on worker threads and open them in a viewer.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import androidx.core.content.ContextCompat;

import dorlaren.mobile.tds.backend.services.ExceptionHandlingRemoteDataService;
import dorlaren.mobile.tds.backend.domain.Asset;
import dorlaren.mobile.tds.backend.domain.AssetHistoryData;
import dorlaren.mobile.tds.backend.domain.ReportData;
import dorlaren.mobile.tds.backend.services.RemoteDataSyncService;
import dorlaren.mobile.tds.backend.shared.AssetGroup;
import dorlaren.mobile.tds.backend.shared.ValidUser;
import dorlaren.mobile.tds.fragment.DatePickerFragment;
import dorlaren.mobile.tds.fragment.SimpleReportFilterFragment;
import dorlaren.mobile.tds.fragment.SimpleReportFragment;

/**
 * Implements the date picker, filter and report fragment listener interfaces so those fragments
 * call back into this activity.
 */
public class EngineStatisticsActivity extends Activity implements DatePickerFragment.DatePickerListener, SimpleReportFilterFragment.SimpleReportFilterListener, SimpleReportFragment.SimpleReportClickListener {
	private ReportDataReceiver reportDataReceiver;
	private ValidUser validUser;
	private Asset [] assets;
	private AssetGroup [] assetGroups;
	/**
	 * An assetGroupId or assetId of 0 means none is selected; the exports then leave out the
	 * matching id parameter.
	 */
	private Long assetGroupId;
	private Long assetId;
	private String startDate;
	private String endDate;
	private boolean dailyTotals;
	private boolean hourlyTotals;
	/**
	 * Latest report from the service. While null, single-pane mode opens on the filter form, and
	 * back or cancel closes the activity.
	 */
	private ReportData reportData;
	/**
	 * True when the inflated layout contains filterHolder, so filters and report each get their
	 * own container instead of sharing fragmentHolder.
	 */
	private boolean dualMode;
	/**
	 * In single-pane mode, true while the filter form occupies fragmentHolder, which also hides
	 * the options menu; in dual mode it tracks whether the filter fragment is present for
	 * toggling.
	 */
	private boolean filterMode;
	/**
	 * Set asynchronously once binding completes; until then onFilterUpdate ignores filter changes.
	 */
	private Messenger mBoundService = null;
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the binder to be the service's LocalBinder, from which the
            // messenger used by onFilterUpdate is taken.
            mBoundService = ((RemoteDataSyncService.LocalBinder)service).getMessenger();
        }
        
        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };
	
	@Override
    protected void onResume() {
		super.onResume();
		
		// The receiver instance is reused across resumes so that onPause unregisters the same
		// object.
		if(this.reportDataReceiver == null) {
			this.reportDataReceiver = new ReportDataReceiver();			
		}
		
		// Both actions are registered on one receiver, and the single unregisterReceiver call in
		// onPause removes both registrations; RECEIVER_NOT_EXPORTED accepts only broadcasts from
		// this app.
		IntentFilter intentFilter = new IntentFilter("dorlaren.mobile.tds.backend.services.ENGINE_STATISTICS_DATA_REFRESH_INTENT");
		ContextCompat.registerReceiver(this, this.reportDataReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		
		intentFilter = new IntentFilter("dorlaren.mobile.tds.backend.services.ENGINE_STATISTICS_DATA_REFRESH_ERROR_INTENT");
		ContextCompat.registerReceiver(this, this.reportDataReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	private void startAndBindService() {
    	Intent intent = new Intent(this.getApplicationContext(), RemoteDataSyncService.class);
    	// The service is started on the application context before binding, so it stays started
    	// apart from this activity's binding.
    	if(!RemoteDataSyncService.isRunning()) {
    		this.getApplicationContext().startService(intent);    		
    	}
    	
    	this.doBindService();
	}
	
	private void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed; mBoundService is filled later, in
        // onServiceConnected.
        bindService(new Intent(this, 
                RemoteDataSyncService.class), mConnection, Context.BIND_AUTO_CREATE);
    }
	
	/**
	 * Called from onDestroy to release the binding made at the end of onCreate.
	 */
	private void doUnbindService() {
        if (mConnection != null) {
            // Detach our existing connection.
            unbindService(mConnection);
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = this.getLayoutInflater();
		// The layout is inflated before setContentView so it can be probed for filterHolder to
		// detect dual mode.
		View reportView = inflater.inflate(R.layout.engine_statistics_report, null, false);
		
		if(savedInstanceState != null) {
			this.validUser = savedInstanceState.getParcelable("validUser");
			Parcelable [] parcels = savedInstanceState.getParcelableArray("assetGroups");
			if(parcels != null) {
				this.assetGroups = new AssetGroup[parcels.length];
				// getParcelableArray returns a Parcelable[], so the elements are copied into a
				// typed array; casting the returned array itself would fail.
				System.arraycopy(parcels, 0, this.assetGroups, 0, parcels.length);
			}
			parcels = savedInstanceState.getParcelableArray("assets");
			if(parcels != null) {
				this.assets = new Asset[parcels.length];
				System.arraycopy(parcels, 0, this.assets, 0, parcels.length);
			}
			// getLong yields 0 when the key is absent, which the rest of the class treats as no
			// selection.
			this.assetGroupId = savedInstanceState.getLong("assetGroupId");
			this.assetId = savedInstanceState.getLong("assetId");
			this.startDate = savedInstanceState.getString("startDate");
			boolean previousDualMode = savedInstanceState.getBoolean("dualMode");
			this.endDate = savedInstanceState.getString("endDate");
			this.dailyTotals = savedInstanceState.getBoolean("dailyTotals");
			this.hourlyTotals = savedInstanceState.getBoolean("hourlyTotals");
			this.reportData = savedInstanceState.getParcelable("reportData");
			Boolean dualModeEnabled = (reportView.findViewById(R.id.filterHolder) != null ? true : false);
			
			// The pane mode differs from the saved one, as when a configuration change selects
			// another layout, so the fragments are rebuilt in the containers of the new layout.
			if(!dualModeEnabled.equals(previousDualMode)) {
				this.dualMode = dualModeEnabled;
				// Dual mode always shows the filters; single mode shows them only when there is no
				// report to show.
				this.filterMode = (this.dualMode || this.reportData == null ? true : false);
				this.setContentView(reportView);
				if(this.dualMode) {
					this.showFilters();
					this.showReportData();					
				} else {
					if(this.reportData != null) {
						this.showReportData();	
					} else {
						this.showFilters();
					}
				}
			} else {
				// Same mode as before: the fragment manager restores the fragments itself, so only
				// the flags are restored here and no fragments are added.
				this.filterMode = savedInstanceState.getBoolean("filterMode");
				this.dualMode = previousDualMode;				
				this.setContentView(reportView);
			}
			
		} else {
			// First launch: selections come from the intent extras.
			Intent intent = this.getIntent();
			if(intent != null) {
				Bundle bundle = intent.getExtras();
				if(bundle != null) {
					this.validUser = bundle.getParcelable("validUser");
					Parcelable [] parcels;
					
					parcels = this.getIntent().getParcelableArrayExtra("assets");
					if(parcels != null) {
						this.assets = new Asset[parcels.length];
						System.arraycopy(parcels, 0, this.assets, 0, parcels.length);
					}
					
					parcels = this.getIntent().getParcelableArrayExtra("assetGroups");
					if(parcels != null) {
						this.assetGroups = new AssetGroup[parcels.length];
						System.arraycopy(parcels, 0, this.assetGroups, 0, parcels.length);
					}
					this.assetGroupId = bundle.getLong("assetGroupId");
					this.assetId = bundle.getLong("assetId");
					this.startDate = bundle.getString("startDate");
					this.endDate = bundle.getString("endDate");
					// dailyTotals defaults to true when the extra is absent, while hourlyTotals
					// defaults to false.
					this.dailyTotals = bundle.getBoolean("dailyTotals", true);
					this.hourlyTotals = bundle.getBoolean("hourlyTotals");
				}
			}
			this.dualMode = (reportView.findViewById(R.id.filterHolder) != null ? true : false);
			// reportData has not been set on this path, so filterMode is true and single-pane mode
			// opens on the filter form.
			this.filterMode = (this.dualMode || this.reportData == null ? true : false);
			this.setContentView(reportView);
			if(this.dualMode) {
				this.showFilters();
				this.showReportData();					
			} else {
				if(this.reportData != null) {
					this.showReportData();	
				} else {
					this.showFilters();
				}
			}
		}
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && this.getActionBar() != null) {
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		// Runs on every creation; the matching unbind happens in onDestroy.
		this.startAndBindService();
	}

	@Override
	protected void onPause() {
		// Pairs with the registrations in onResume, so broadcasts sent while paused are not
		// received.
		this.unregisterReceiver(this.reportDataReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		this.doUnbindService();
		super.onDestroy();
	}
	
	private void toggleFilters() {
		// Only reached in dual mode, where it adds or removes the filter fragment in filterHolder
		// without touching the report.
		if(this.filterMode) {
			this.removeFilters();
			this.filterMode = false;
		} else {
			this.showFilters();
			this.filterMode = true;
		}
	}
	
	@Override
	public void onBackPressed () {
		// In single-pane mode with the filter form showing and a report available, back returns to
		// the report instead of closing.
		if(this.dualMode) {
			this.finish();
		} else {
			if(this.filterMode) {
				if(this.reportData != null) {
					this.showReportData();
					this.filterMode = false;
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						// Makes onCreateOptionsMenu run again so the menu reappears now that
						// filterMode is false.
						this.invalidateOptionsMenu();
					}
				} else {
					this.finish();
				}
			} else {
				this.finish();
			}
		}
	}
	
	private void removeFilters() {
		FragmentManager fragmentManager = this.getFragmentManager();
		// Looks the fragment up by the tag given in showFilters; nothing happens if it is not
		// attached.
		SimpleReportFilterFragment filterFragment = (SimpleReportFilterFragment)fragmentManager.findFragmentByTag("EngineStatisticsReportFilterFragment");
		if(filterFragment != null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.remove(filterFragment);
			fragmentTransaction.commit();
		}
	}
	
	private void showFilters() {
		// In single-pane mode filters and report share fragmentHolder, so this replace also
		// removes the report fragment.
		int destinationId = (this.dualMode ? R.id.filterHolder : R.id.fragmentHolder);
		FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
		SimpleReportFilterFragment fragment = new SimpleReportFilterFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("filterLayoutResourceId", R.layout.engine_statistics_filter);
		bundle.putParcelable("validUser", this.validUser);
		bundle.putParcelableArray("assets", this.assets);
		bundle.putParcelableArray("assetGroups", this.assetGroups);
		bundle.putLong("assetGroupId", this.assetGroupId);
		bundle.putLong("assetId", this.assetId);
		bundle.putString("startDate", this.startDate);
		bundle.putString("endDate", this.endDate);
		bundle.putBoolean("dailyTotals", this.dailyTotals);
		bundle.putBoolean("hourlyTotals", this.hourlyTotals);
		fragment.setArguments(bundle);
		// The tag is what removeFilters, onDatePicked and onFilterUpdate use to find this
		// fragment.
		fragmentTransaction.replace(destinationId, fragment, "EngineStatisticsReportFilterFragment");
		fragmentTransaction.commit(); 
	}
	
	private void showReportData() {
		int destinationId = (this.dualMode ? R.id.reportHolder : R.id.fragmentHolder);
		FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
		SimpleReportFragment fragment = new SimpleReportFragment();
		Bundle bundle = new Bundle();					
		// The header text, header cell and row cell arrays each hold ten entries in the same
		// column order, and rowHeaderMapping lists 0 to 9 in that same order.
		bundle.putIntArray("headerTextResourceIds", new int [] {
				R.string.engine_statistics_title_header, R.string.engine_statistics_distance_traveled_header, 
				R.string.engine_statistics_fuel_used_header, R.string.engine_statistics_engine_hours_header, 
				R.string.engine_statistics_engine_idle_hours_header, R.string.engine_statistics_idle_fuel_used_header, 
				R.string.engine_statistics_mpg_header, R.string.engine_statistics_mpg_without_idle_header,
				R.string.engine_miles_header, R.string.engine_hours_header
		});
		bundle.putIntArray("headerCellResourceIds", new int [] {
				R.id.engineStatisticsTitleHeader, R.id.engineStatisticsDistanceTraveledHeader,
				R.id.engineStatisticsFuelUsedHeader, R.id.engineStatisticsEngineHoursHeader, 
				R.id.engineStatisticsEngineIdleHoursHeader, R.id.engineStatisticsIdleFuelUsedHeader, 
				R.id.engineStatisticsMpgHeader, R.id.engineStatisticsMpgWithoutIdleHeader,
				R.id.engineStatisticsMilesHeader, R.id.engineStatisticsHoursHeader
		});
		bundle.putIntArray("rowCellResourceIds", new int [] {
				R.id.engineStatisticsTitle, R.id.engineStatisticsMiles,
				R.id.engineStatisticsFuel, R.id.engineStatisticsHours, 
				R.id.engineStatisticsIdleHours, R.id.engineStatisticsIdleFuel,
				R.id.engineStatisticsMPG, R.id.engineStatisticsMPGWithoutIdle, 
				R.id.engineStatisticsMileage, R.id.engineStatisticsTotalHours
		});
		bundle.putIntArray("rowHeaderMapping", new int [] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
		bundle.putInt("rowLayoutResourceId", R.layout.engine_statistics_report_row);
		bundle.putInt("reportLayoutResourceId", R.layout.engine_statistics_report_fragment);
		bundle.putInt("reportDataMessageResourceId", R.id.engineStatisticsDataMessage);
		bundle.putString("reportName", "Engine Statistics Report");
		// May be null, in which case the fragment receives no report data.
		bundle.putParcelable("reportData", this.reportData);
		fragment.setArguments(bundle);
		fragmentTransaction.replace(destinationId, fragment, "EngineStatisticsReportFragment");
		fragmentTransaction.commit(); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home : {
			this.finish();
			return true;
		}
		case R.id.csv_export_menu : {
			this.exportToCSV();
			return true;
		}
		case R.id.filter_menu : {
			// Single-pane mode swaps the filter form in and, with filterMode true, makes the menu
			// disappear after the invalidate; dual mode just toggles the filter pane.
			if(!this.dualMode) {
				this.showFilters();
				this.filterMode = true;
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					this.invalidateOptionsMenu();
				}
			} else {
				this.toggleFilters();
			}
			return true;
		}
		case R.id.pdf_export_menu : {
			this.exportToPDF();
			return true;
		}
		default : {
			return super.onOptionsItemSelected(item);
		}
		}
	}
	
	private void exportToPDF() {
		// Runs on a worker thread so the download and file write stay off the main thread; it
		// reads the activity's current selections when it runs.
		Thread exportThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String reportUrl = "https://reports.example/tds-ws-webapp/gwt/engineStats.pdf";
				Uri.Builder reportUrlBuilder = Uri.parse(reportUrl).buildUpon();
				// The report is selected by the user's encrypted id, company location, date range,
				// asset or group, and totals flags.
				reportUrlBuilder.appendQueryParameter("encryptedUserid", validUser.getEncryptedUserId());
        		reportUrlBuilder.appendQueryParameter("companyLocationID", validUser.getCompanyLocationId().toString());
        		reportUrlBuilder.appendQueryParameter("startDate", startDate);
				reportUrlBuilder.appendQueryParameter("endDate", endDate);
        		// For example, assetId 42 and assetGroupId 0 give assetId=42 and assetCount=1 with
        		// no assetGroupId; assetId 0 gives assetCount=0 alone.
        		if(assetId != 0) {
        			reportUrlBuilder.appendQueryParameter("assetId", assetId.toString());
        			reportUrlBuilder.appendQueryParameter("assetCount", "1");
        		} else {
        			reportUrlBuilder.appendQueryParameter("assetCount", "0");
        		}
        		
        		if(assetGroupId != 0) {
        			reportUrlBuilder.appendQueryParameter("assetGroupId", assetGroupId.toString());
        		}
        		
        		reportUrlBuilder.appendQueryParameter("dailyTotals", Boolean.toString(dailyTotals));
        		reportUrlBuilder.appendQueryParameter("hourlyTotals", Boolean.toString(hourlyTotals));
        		URL url = null;
        		try {
					// The built URL is passed through ExceptionHandlingRemoteDataService.serverUrl
					// before the connection is opened.
					url = new URL(ExceptionHandlingRemoteDataService.serverUrl(reportUrlBuilder.build().toString()));
        			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        			urlConnection.setRequestMethod("GET");
        			urlConnection.setDoInput(true);
        			// connect
        			urlConnection.connect();
        			String sdCardRoot = Environment.getExternalStorageDirectory().toString();
        			File dorlarenReportsDirectory = new File(sdCardRoot, "dorlaren_reports");
        			// mkdir creates the folder when absent; if it already exists the call just
        			// returns false.
        			dorlarenReportsDirectory.mkdir();
        			File reportFile = new File(dorlarenReportsDirectory, "engine-stats.pdf");
        			// Each PDF export overwrites the same file name, replacing the previous
        			// download.
        			if(reportFile.exists()) {
        				reportFile.delete();
        			}
        			
        			// create a new file, specifying the path, and the filename
        			// which we want to save the file as.
        			FileOutputStream fileOutputStream = new FileOutputStream(reportFile);
        			InputStream inputStream = urlConnection.getInputStream();
        			// this will be used to write the downloaded data into the file we created
        			byte[] buffer = new byte[1024];
        			int bytesRead;
        			// Copies in 1 KB chunks until read returns -1 at end of stream.
        			while ((bytesRead = inputStream.read(buffer)) > 0) {
        				fileOutputStream.write(buffer, 0, bytesRead);
        			}
        			
        			fileOutputStream.flush();
        			fileOutputStream.close();
        			
        			// Points at the same file as reportFile, rebuilt from the absolute storage
        			// path.
        			File reportFileToShare = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dorlaren_reports/engine-stats.pdf");
                	Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                	String mimetype = getMimeType(reportFileToShare.toString());
                	// getMimeType maps the .pdf extension to a type so the view intent can find a
                	// matching app.
                	sendIntent.setDataAndType(Uri.fromFile(reportFileToShare), mimetype);
                	// NO_HISTORY keeps the viewer out of the activity history once the user leaves
                	// it.
                	sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                	startActivity(sendIntent);
        		} catch(android.content.ActivityNotFoundException ex) {
				    ex.printStackTrace();
				} catch(MalformedURLException muEx) {
					muEx.printStackTrace();
				} catch(IOException ioEx) {
					ioEx.printStackTrace();
				}
			}				
		});
		
		exportThread.start();
	}
	
	private void exportToCSV() {
		// Same steps as exportToPDF but against the CSV endpoint, saving to
		// dorlaren_reports/engine-stats.csv.
		Thread exportThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String reportUrl = "https://reports.example/tds-ws-webapp/gwt/engineStats.csv";
				Uri.Builder reportUrlBuilder = Uri.parse(reportUrl).buildUpon();
				reportUrlBuilder.appendQueryParameter("encryptedUserid", validUser.getEncryptedUserId());
        		reportUrlBuilder.appendQueryParameter("companyLocationID", validUser.getCompanyLocationId().toString());
        		reportUrlBuilder.appendQueryParameter("startDate", startDate);
				reportUrlBuilder.appendQueryParameter("endDate", endDate);
        		if(assetId != 0) {
        			reportUrlBuilder.appendQueryParameter("assetId", assetId.toString());
        			reportUrlBuilder.appendQueryParameter("assetCount", "1");
        		} else {
        			reportUrlBuilder.appendQueryParameter("assetCount", "0");
        		}
        		
        		if(assetGroupId != 0) {
        			reportUrlBuilder.appendQueryParameter("assetGroupId", assetGroupId.toString());
        		}
        		
        		reportUrlBuilder.appendQueryParameter("dailyTotals", Boolean.toString(dailyTotals));
        		reportUrlBuilder.appendQueryParameter("hourlyTotals", Boolean.toString(hourlyTotals));
        		URL url = null;
        		try {
					url = new URL(ExceptionHandlingRemoteDataService.serverUrl(reportUrlBuilder.build().toString()));
        			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        			urlConnection.setRequestMethod("GET");
        			urlConnection.setDoInput(true);
        			// connect
        			urlConnection.connect();
        			String sdCardRoot = Environment.getExternalStorageDirectory().toString();
        			File dorlarenReportsDirectory = new File(sdCardRoot, "dorlaren_reports");
        			dorlarenReportsDirectory.mkdir();
        			// Each CSV export overwrites the same file name.
        			File reportFile = new File(dorlarenReportsDirectory, "engine-stats.csv");
        			if(reportFile.exists()) {
        				reportFile.delete();
        			}
        			
        			// create a new file, specifying the path, and the filename
        			// which we want to save the file as.
        			FileOutputStream fileOutputStream = new FileOutputStream(reportFile);
        			InputStream inputStream = urlConnection.getInputStream();
        			// this will be used to write the downloaded data into the file we created
        			byte[] buffer = new byte[1024];
        			int bytesRead;
        			while ((bytesRead = inputStream.read(buffer)) > 0) {
        				fileOutputStream.write(buffer, 0, bytesRead);
        			}

        			fileOutputStream.flush();
        			fileOutputStream.close();
        			File reportFileToShare = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dorlaren_reports/engine-stats.csv");
                	Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                	String mimetype = getMimeType(reportFileToShare.toString());
                	sendIntent.setDataAndType(Uri.fromFile(reportFileToShare), mimetype);
                	sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                	startActivity(sendIntent);
        		} catch(android.content.ActivityNotFoundException ex) {
				    ex.printStackTrace();
				} catch(MalformedURLException muEx) {
					muEx.printStackTrace();
				} catch(IOException ioEx) {
					ioEx.printStackTrace();
				}
			}				
		});
		
		exportThread.start();
	}
	
	/**
	 * For a path ending in engine-stats.csv, the extension csv is looked up in the platform MIME
	 * table; when no type is found the wildcard type is used so the intent can still resolve.
	 */
	private String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        
        if(type == null) {
        	type = "*/*";
        }
        
        return type;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putParcelable("validUser", this.validUser);
        outState.putParcelableArray("assets", this.assets);
        outState.putParcelableArray("assetGroups", this.assetGroups);
        outState.putLong("assetGroupId", this.assetGroupId);
        outState.putLong("assetId", this.assetId);
        outState.putString("startDate", this.startDate);
        outState.putString("endDate", this.endDate);
        outState.putBoolean("dualMode", this.dualMode);
        outState.putBoolean("filterMode", this.filterMode);
        outState.putBoolean("dailyTotals", this.dailyTotals);
        outState.putBoolean("hourlyTotals", this.hourlyTotals);
        outState.putParcelable("reportData", this.reportData);
    }
	
	@Override
	public void onDatePicked(String tag, int year, int monthOfYear, int dayOfMonth) {
		SimpleReportFilterFragment filterFragment = (SimpleReportFilterFragment)this.getFragmentManager().findFragmentByTag("EngineStatisticsReportFilterFragment");
		if(filterFragment != null) {
			if(tag.equals("START_DATE")) {
				filterFragment.updateStartDate(AssetHistoryData.getDateStringFor(year, monthOfYear, dayOfMonth, this.validUser.getTimezoneId()));
			} else if(tag.equals("END_DATE")) {
				filterFragment.updateEndDate(AssetHistoryData.getDateStringFor(year, monthOfYear, dayOfMonth, this.validUser.getTimezoneId()));
			}
		}
	}

	@Override
	public void onFilterUpdate(Bundle filters) {
		if(this.mBoundService == null) {
			return;
		}
		this.assetGroupId = filters.getLong("assetGroupId");
		this.assetId = filters.getLong("assetId");
		this.startDate = filters.getString("startDate");
		this.endDate = filters.getString("endDate");		
		this.dailyTotals = filters.getBoolean("dailyTotals");
		this.hourlyTotals = filters.getBoolean("hourlyTotals");
		
		// In single-pane mode the form is removed so fragmentHolder is free for the report;
		// filterMode stays true until ReportDataReceiver updates it.
		if(!this.dualMode) {
			FragmentManager fragmentManager = this.getFragmentManager();
			SimpleReportFilterFragment filterFragment = (SimpleReportFilterFragment)fragmentManager.findFragmentByTag("EngineStatisticsReportFilterFragment");
			if(filterFragment != null) {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.remove(filterFragment);
				fragmentTransaction.commit();	
			}
		}
		
		// The indicator stays up until the receiver handles either the data or the error
		// broadcast.
		this.showMainLoadingIndicator();
		Message message = new Message();
		message.what = 13;
		// The filters bundle goes to the service unchanged as the message data; no replyTo is set,
		// so results reach this activity only through ReportDataReceiver.
		message.setData(filters);
		try {
			this.mBoundService.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFilterCancel() {
		// With no report there is nothing to return to, so cancelling the form closes the
		// activity.
		if(this.reportData == null) {
			this.finish();
		} else {
			this.showReportData();
			this.filterMode = false;
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				this.invalidateOptionsMenu();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no menu while the filter form fills the single pane.
		if((!this.dualMode) && (this.filterMode)) {
			return false;
		} else {
			this.getMenuInflater().inflate(R.menu.engine_statistics_report_menu, menu);
			return true;
		}
	}

	@Override
	public void onSimpleReportRowClicked(int rowPosition) {	
	}
	
	/**
	 * Being an inner class, it updates the activity's fields and fragments directly when a
	 * broadcast arrives.
	 */
	private class ReportDataReceiver extends BroadcastReceiver {	 
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("dorlaren.mobile.tds.backend.services.ENGINE_STATISTICS_DATA_REFRESH_INTENT")) {
				// The report fragment is replaced even when the extra is missing; in single-pane
				// mode filterMode ends up true only if no report came with the broadcast.
				reportData = intent.getParcelableExtra("reportData");
				hideMainRefreshingIndicator();
				showReportData();
				if(!dualMode) {
					filterMode = (reportData == null ? true : false);
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						invalidateOptionsMenu();
					}
				}
			} else if(intent.getAction().equals("dorlaren.mobile.tds.backend.services.ENGINE_STATISTICS_DATA_REFRESH_ERROR_INTENT")) {
				// On error the previous report stays on screen and only a toast is shown.
				hideMainRefreshingIndicator();
				Toast.makeText(EngineStatisticsActivity.this, "The report could not be loaded", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void hideMainRefreshingIndicator() {
		// Does nothing when the current layout has no loadingHolder.
		ViewGroup loadingHolder = (ViewGroup)this.findViewById(R.id.loadingHolder);
		if(loadingHolder != null) {
			loadingHolder.removeAllViews();
		}
	}

	private void showMainLoadingIndicator() {
		ViewGroup loadingHolder = (ViewGroup)this.findViewById(R.id.loadingHolder);
		if(loadingHolder != null) {
			LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates the loading layout and attaches it to loadingHolder;
			// hideMainRefreshingIndicator later removes every child of that holder.
			layoutInflater.inflate(R.layout.loading, loadingHolder, true);
		}
	}
}
