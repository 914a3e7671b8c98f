/*
 * Turns one Asset into display-ready strings for a single asset: name, address, a status label
 * with its duration, last report and communication ages, and daily summary figures. createFrom
 * builds an instance by copying plain values, calling getStatusAndSecondsFrom for the status pair,
 * and running raw second counts through the two formatters: formatSeconds gives word durations and
 * formatSecondsAsClock gives hh:mm:ss. Every field is a String, so the instance can be parcelled
 * with plain writeString and readString calls. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them. getCompleteOneLineAddress and getCompleteStatusWithTime
 * join fields for one-line display.
 */
package dorlaren.mobile.tds.backend.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

public class DisplayableAsset implements Parcelable {

	private String	name;

	private String	address1;

	private String	address2;

	private String	geoAreaName;

	private String	currentStatus;

	private String	currentStatusSecondsFormatted;

	private String	lastReportFormatted;

	private String	lastReportSecondsFormatted;

	private String	lastCommFormatted;

	private String	lastCommSecondsFormatted;
	
	private String routeName;
	
	private String runName;
	
	private String dispatchedDriver;
	
	private String signedInDriver;
	
	private String tripCode;
	
	private String dailySummaryStops;
	
	private String dailySummaryDistanceTraveled;
	
	private String dailySummaryIdlingSecondsFormatted;
	
	private String dailySummaryTravelingSecondsFormatted;
	
	private String dailySummaryAlertCountFormatted;
	
	/**
	 * 21600 seconds; a last communication older than this makes getStatusAndSecondsFrom report "No
	 * Comm".
	 */
	private final static long sixHoursInSeconds = 6 * 60 * 60;
	
	/**
	 * 43200 seconds; a location timestamp older than this, with communication still recent, gives
	 * "No GPS Data".
	 */
	private final static long twelveHoursInSeconds = 12 * 60 * 60;
	
	public static final Parcelable.Creator<DisplayableAsset> CREATOR = new Parcelable.Creator<DisplayableAsset>() {
		public DisplayableAsset createFromParcel(Parcel in) {
			return new DisplayableAsset(in);
		}

		public DisplayableAsset[] newArray(int size) {
			return new DisplayableAsset[size];
		}
	};

	/**
	 * Reads the twenty strings in the order writeToParcel writes them, which is not the field
	 * declaration order: the drivers come right after geoAreaName. Adding, removing or moving a
	 * field on one side only shifts every later value into the wrong field.
	 */
	public DisplayableAsset(Parcel in) {

		this.name = in.readString();
		this.address1 = in.readString();
		this.address2 = in.readString();
		this.geoAreaName = in.readString();
		this.dispatchedDriver = in.readString();
		this.signedInDriver = in.readString();
		this.currentStatus = in.readString();
		this.currentStatusSecondsFormatted = in.readString();
		this.lastReportFormatted = in.readString();
		this.lastReportSecondsFormatted = in.readString();
		this.lastCommFormatted = in.readString();
		this.lastCommSecondsFormatted = in.readString();
		this.routeName = in.readString();
		this.runName = in.readString();
		this.tripCode = in.readString();
		this.dailySummaryDistanceTraveled = in.readString();
		this.dailySummaryStops = in.readString();
		this.dailySummaryIdlingSecondsFormatted = in.readString();
		this.dailySummaryTravelingSecondsFormatted = in.readString();
		this.dailySummaryAlertCountFormatted = in.readString();
	}

	/**
	 * Used by createFrom; every field stays null until its setter is called.
	 */
	public DisplayableAsset() {		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getGeoAreaName() {
		return geoAreaName;
	}

	public void setGeoAreaName(String geoAreaName) {
		this.geoAreaName = geoAreaName;
	}

	public String getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}

	public String getCurrentStatusSecondsFormatted() {
		return currentStatusSecondsFormatted;
	}

	public void setCurrentStatusSecondsFormatted(
			String currentStatusSecondsFormatted) {
		this.currentStatusSecondsFormatted = currentStatusSecondsFormatted;
	}

	public String getLastReportFormatted() {
		return lastReportFormatted;
	}

	public void setLastReportFormatted(String lastReportFormatted) {
		this.lastReportFormatted = lastReportFormatted;
	}

	public String getLastReportSecondsFormatted() {
		return lastReportSecondsFormatted;
	}

	public void setLastReportSecondsFormatted(String lastReportSecondsFormatted) {
		this.lastReportSecondsFormatted = lastReportSecondsFormatted;
	}

	public String getLastCommFormatted() {
		return lastCommFormatted;
	}

	public void setLastCommFormatted(String lastCommFormatted) {
		this.lastCommFormatted = lastCommFormatted;
	}

	public String getLastCommSecondsFormatted() {
		return lastCommSecondsFormatted;
	}

	public void setLastCommSecondsFormatted(String lastCommSecondsFormatted) {
		this.lastCommSecondsFormatted = lastCommSecondsFormatted;
	}
	
	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}
	
	public String getRunName() {
		return runName;
	}

	public void setRunName(String runName) {
		this.runName = runName;
	}
	
	public String getDailySummaryDistanceTraveled() {
		return dailySummaryDistanceTraveled;
	}

	public void setDailySummaryDistanceTraveled(String dailySummaryDistanceTraveled) {
		this.dailySummaryDistanceTraveled = dailySummaryDistanceTraveled;
	}

	public String getDailySummaryStops() {
		return dailySummaryStops;
	}

	public void setDailySummaryStops(String dailySummaryStops) {
		this.dailySummaryStops = dailySummaryStops;
	}

	public String getDailySummaryIdlingSecondsFormatted() {
		return dailySummaryIdlingSecondsFormatted;
	}

	public void setDailySummaryIdlingSecondsFormatted(
			String dailySummaryIdlingSecondsFormatted) {
		this.dailySummaryIdlingSecondsFormatted = dailySummaryIdlingSecondsFormatted;
	}

	public String getDailySummaryTravelingSecondsFormatted() {
		return dailySummaryTravelingSecondsFormatted;
	}

	public void setDailySummaryTravelingSecondsFormatted(
			String dailySummaryTravelingSecondsFormatted) {
		this.dailySummaryTravelingSecondsFormatted = dailySummaryTravelingSecondsFormatted;
	}

	public String getDailySummaryAlertCountFormatted() {
		return dailySummaryAlertCountFormatted;
	}

	public void setDailySummaryAlertCountFormatted(String dailySummaryAlertCountFormatted) {
		this.dailySummaryAlertCountFormatted = dailySummaryAlertCountFormatted;
	}

	/**
	 * Status label and formatted duration returned together by getStatusAndSecondsFrom; either one
	 * may be left null by some branches there.
	 */
	public static class StatusAndSeconds {
		private String status;
		private String seconds;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getSeconds() {
			return seconds;
		}

		public void setSeconds(String seconds) {
			this.seconds = seconds;
		}

	};

	/**
	 * Gets the status (idling, moving, no com, etc. ) and formatted seconds for
	 * the given asset.
	 */
	public static StatusAndSeconds getStatusAndSecondsFrom(Asset asset) {
		// The checks run in a fixed order and the first match wins: stale or missing
		// communication, then stale or missing location, then idling, then motion state. An asset
		// last heard from seven hours ago shows "No Comm" even if it reports idling seconds.
		StatusAndSeconds statusAndSeconds = new StatusAndSeconds();
		
		//No comm if the asset never communicated or its last comm is
		//older than six hours.
		if (asset.getLastCommFormatted() == null
				|| asset.getLastCommSeconds() > sixHoursInSeconds) {
			statusAndSeconds.setStatus("No Comm");
			// With no communication on record, the duration falls back to the location timestamp
			// age, and an age of zero gives the text "Never Communicated" instead of a duration.
			if (asset.getLastCommFormatted() == null) {
				if (asset.getLocTimestampSeconds() == 0) {
					statusAndSeconds.setSeconds("Never Communicated");
				} else {
					statusAndSeconds.setSeconds(formatSeconds(asset
							.getLocTimestampSeconds()));
				}
			} else {
				statusAndSeconds.setSeconds(formatSeconds(asset
						.getLastCommSeconds()));
			}
		} else if (asset.getLocTimestampFormatted() == null
				|| asset.getLocTimestampSeconds() > twelveHoursInSeconds) {
			statusAndSeconds.setStatus("No GPS Data");
			// With no location timestamp the seconds stay null, so getCompleteStatusWithTime shows
			// the bare "No GPS Data".
			if (asset.getLocTimestampFormatted() != null) {
				statusAndSeconds.setSeconds(formatSeconds(asset
						.getLocTimestampSeconds()));
			}
		} else {
			// A nonzero idling count outranks the motion state, so the idling duration is shown
			// rather than the motion duration.
			if (asset.getIdlingSeconds() != 0) {
				// We are idling
				statusAndSeconds.setStatus("Idling");
				statusAndSeconds.setSeconds(formatSeconds(asset
						.getIdlingSeconds()));
			} else {
				// A nonzero motion state other than 3 or 4 matches neither branch, so the status
				// stays null while the seconds are still set.
				if (asset.getMotionState() != 0) {
					if (asset.getMotionState() == 4) { // 4=stopped
						statusAndSeconds.setStatus("Stopped");
					} else if (asset.getMotionState() == 3) { // 3=moving
						statusAndSeconds.setStatus("Moving");
					}
					statusAndSeconds.setSeconds(formatSeconds(asset
							.getMotionStateSeconds()));
				} else {
					// Motion state 0 gives an empty label but still a duration, so the combined
					// status becomes just the bracketed time.
					statusAndSeconds.setStatus("");
					statusAndSeconds.setSeconds(formatSeconds(asset
							.getMotionStateSeconds()));
				}
			}
		}
		return statusAndSeconds;
	}

	/**
	 * Copies the Asset's values into a new instance and formats them. Zero counts and distances
	 * become "-", and non-positive clock durations become "--".
	 */
	public static DisplayableAsset createFrom(Asset asset) {
		
		//Used when displaying distance traveled in miles.
		DecimalFormat df = new DecimalFormat("###,###.0");
		
		DisplayableAsset displayableAsset = new DisplayableAsset();
		displayableAsset.setName(asset.getAssetName());
		displayableAsset.setAddress1(asset.getAddress());
		// The city comes first and ", state" is appended only when a state exists. A null city
		// with a non-null state concatenates to the text "null, " followed by the state.
		String address2 = asset.getCity();
		if (asset.getState() != null) {
			address2 += ", " + asset.getState();
		}
		displayableAsset.setAddress2(address2);
		displayableAsset.setGeoAreaName(asset.getGeoArea());
		// The report age and the communication age both use the word format, so zero or negative
		// ages show as "--".
		displayableAsset.setLastReportSecondsFormatted(formatSeconds(asset
				.getLocTimestampSeconds()));
		displayableAsset.setLastReportFormatted(asset
				.getLocTimestampFormatted());
		displayableAsset.setLastCommFormatted(asset.getLastCommFormatted());
		displayableAsset.setLastCommSecondsFormatted(formatSeconds(asset
				.getLastCommSeconds()));
		// The status is derived once here and then split into two separate fields for parcelling.
		StatusAndSeconds statusAndSeconds = getStatusAndSecondsFrom(asset);
		displayableAsset.setCurrentStatus(statusAndSeconds.getStatus());
		displayableAsset.setCurrentStatusSecondsFormatted(statusAndSeconds
				.getSeconds());
		displayableAsset.setDispatchedDriver(asset.getDispatchedDriverName());
		displayableAsset.setSignedInDriver(asset.getSignedInDriverName());
		displayableAsset.setRouteName(asset.getRouteName());
		displayableAsset.setRunName(asset.getRunName());
		displayableAsset.setTripCode(asset.getTripCode());
		
		//Stops
		if (asset.getDailySummaryStops() != 0) {
			displayableAsset.setDailySummaryStops(Integer.toString(asset.getDailySummaryStops()));
		} else {
			displayableAsset.setDailySummaryStops("-");
		}
		
		// Distance Traveled.
		if (asset.getDailySummaryFeetTraveled() != 0) {
			displayableAsset.setDailySummaryDistanceTraveled(df.format(asset.getDailySummaryFeetTraveled() / 5280.0));
		} else {
			displayableAsset.setDailySummaryDistanceTraveled("-");
		}
		
		// Idling and Traveling Seconds
		displayableAsset.setDailySummaryTravelingSecondsFormatted(formatSecondsAsClock(asset.getDailySummaryTravelingSeconds()));
		displayableAsset.setDailySummaryIdlingSecondsFormatted(formatSecondsAsClock(asset.getDailySummaryIdlingSeconds()));
		
		//OpenAlerts/Total Alerts
		if (asset.getDailySummaryOpenAlerts() != 0) {
			displayableAsset.setDailySummaryAlertCountFormatted(asset.getDailySummaryOpenAlerts() + "/" + asset.getDailySummaryTotalAlerts());
		} else {
			displayableAsset.setDailySummaryAlertCountFormatted("-");
		}
		
		return displayableAsset;
	}

	/**
	 * Up to exactly one day it gives hh:mm:ss, so 86400 gives "24:00:00". Up to two days it gives
	 * whole hours, e.g. 100000 gives "> 27 hours". Beyond that it gives whole days, e.g. 200000
	 * gives "> 2 days". Zero or negative gives "--". The divisions are integer divisions, so the
	 * floor calls see values that are already truncated.
	 */
	public static String formatSecondsAsClock(Integer seconds) {
		try
		{
			if (seconds <= 0) {
				return "--";
			}
			else if (seconds > (3600 * 24))
			{
				if(seconds > (3600 * 24) * 2)
				return "> " + (int)Math.floor(seconds / (3600 * 24)) + " days";
				
				return "> " + (int)Math.floor(seconds / (3600)) + " hours";
			}
			else
			{
				// The hours are taken first and the remainder is reused for minutes and then
				// seconds: 3725 becomes 1 hour, remainder 125, then 2 minutes, remainder 5.
				long hours = (long) Math.floor(seconds / (3600));
				seconds = seconds % 3600;
				long minutes = (long) Math.floor(seconds / 60);
				seconds = seconds % 60;
				
				return String.format("%02d:%02d:%02d", hours, minutes, seconds);
			}
		
		} catch (Exception ex)
		{
			// Any exception falls back to the plain number as text.
			return seconds.toString();
		}
	}
	
	/**
	 * Word-style duration. Null, zero or negative gives "--". Above one day it uses the same "> N
	 * hours" and "> N days" forms as formatSecondsAsClock.
	 */
	private static String formatSeconds(Integer seconds) {
		try
		{
			// Checking for null before comparing keeps a missing value on the "--" path instead of
			// an unboxing exception.
			if (seconds != null && seconds > 0) {
				String formatted = "";
				// Same day thresholds as the clock form, e.g. 90000 seconds gives "> 25 hours".
				if (seconds > (3600 * 24))
				{
					if(seconds > (3600 * 24) * 2)
					formatted = "> " + (int)Math.floor(seconds / (3600 * 24)) + " days";
					else
					formatted = "> " + (int)Math.floor(seconds / (3600)) + " hours";
				}
				else
				{
					// Splits into hours, minutes and seconds by repeated remainder, then each
					// nonzero unit gets a singular or plural word.
					long hours = (long) Math.floor(seconds / (3600));
					seconds = seconds % 3600;
					long minutes = (long) Math.floor(seconds / 60);
					seconds = seconds % 60;
					String hoursFormatted = null;
					String minutesFormatted = null;
					String secondsFormatted = null;
					if (hours > 0)
					{
						if (hours > 1)
						{
							hoursFormatted = hours + " hrs";
						}
						else
						{
							hoursFormatted = hours + " hr";
						}
					}
					if (minutes > 0)
					{
						if (minutes > 1)
						{
							minutesFormatted = minutes + " mins";
						}
						else
						{
							minutesFormatted = minutes + " min";
						}
					}
					if (seconds > 0)
					{
						if (seconds > 1)
						{
							secondsFormatted = seconds + " secs";
						}
						else
						{
							secondsFormatted = seconds + " sec";
						}
					}
					// At most two units are joined. Hours pair only with minutes, so seconds are
					// dropped whenever hours are present, e.g. 3605 gives "1 hr" and 3725 gives "1
					// hr and 2 mins". With no hours, minutes pair with seconds, e.g. 61 gives "1
					// min and 1 sec".
					if (hoursFormatted != null)
					{						
						formatted = minutesFormatted != null ? hoursFormatted + " and " + minutesFormatted : hoursFormatted;
					}
					else if (minutesFormatted != null)
					{						
						formatted = secondsFormatted != null ? minutesFormatted + " and " + secondsFormatted : minutesFormatted;
					}
					else if (secondsFormatted != null)
					{
						formatted = secondsFormatted;
					}					
				}
				return formatted;
			} else {
				return "--";
			}
		} catch (Exception e) {
			// Returns the raw number when formatting throws.
			return seconds.toString();
		}
	}

	public String getDispatchedDriver() {
		return dispatchedDriver;
	}

	public void setDispatchedDriver(String dispatchedDriver) {
		this.dispatchedDriver = dispatchedDriver;
	}
	
	public String getSignedInDriver() {
		return signedInDriver;
	}

	public void setSignedInDriver(String signedInDriver) {
		this.signedInDriver = signedInDriver;
	}

	public String getTripCode() {
		return tripCode;
	}

	public void setTripCode(String tripCode) {
		this.tripCode = tripCode;
	}
	

	/**
	 * Joins the non-empty address lines with ", ". One empty line gives the other line alone, and
	 * both null or empty give "".
	 */
	public String getCompleteOneLineAddress() {
		String address = "";
		if (getAddress1() != null && !getAddress1().equals(""))
			address = getAddress1();
		if (getAddress2() != null && !getAddress2().equals("")) {
			if (!address.equals(""))
				address += ", ";
			address += getAddress2();
		}
		return address;
	}

	/**
	 * "--" is the formatters' marker for no duration, and null means no location timestamp, so no
	 * bracket is added, e.g. "Idling (5 mins)" but plain "No Comm".
	 */
	public String getCompleteStatusWithTime() {
		// The status can be the empty string (motion state 0), which makes the result start with
		// the bracket, e.g. " (3 mins)".
		String statusWithTime = getCurrentStatus();
		if (getCurrentStatusSecondsFormatted() != null && !getCurrentStatusSecondsFormatted().equals("--"))
			statusWithTime += " (" + getCurrentStatusSecondsFormatted() + ")";
		return statusWithTime;
	}

	@Override
	public int describeContents() {
		// No file descriptors are parcelled, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The write order must mirror the Parcel constructor field for field.
		dest.writeString(name);
		dest.writeString(address1);
		dest.writeString(address2);
		dest.writeString(geoAreaName);
		dest.writeString(dispatchedDriver);
		dest.writeString(signedInDriver);		
		dest.writeString(currentStatus);
		dest.writeString(currentStatusSecondsFormatted);
		dest.writeString(lastReportFormatted);
		dest.writeString(lastReportSecondsFormatted);
		dest.writeString(lastCommFormatted);
		dest.writeString(lastCommSecondsFormatted);
		dest.writeString(routeName);
		dest.writeString(runName);
		dest.writeString(tripCode);
		dest.writeString(dailySummaryDistanceTraveled);
		dest.writeString(dailySummaryStops);
		dest.writeString(dailySummaryIdlingSecondsFormatted);
		dest.writeString(dailySummaryTravelingSecondsFormatted);
		dest.writeString(dailySummaryAlertCountFormatted);		
	}
}
