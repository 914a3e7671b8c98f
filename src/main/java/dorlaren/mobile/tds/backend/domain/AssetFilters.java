/*
 * Holds optional criteria for choosing assets and tests an Asset against them, and is Parcelable
 * so that it can be passed in a Parcel. A null status, or -1 in an int field, means that criterion
 * is unset, and areEmpty reports when every criterion is unset. assetPassesFilters ANDs together
 * every criterion that is set. It derives the status through DisplayableAsset and compares each
 * int threshold with the matching daily summary counter of the asset.
 */
package dorlaren.mobile.tds.backend.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class AssetFilters implements Parcelable {
	private String status;
	/**
	 * The value -1 means no filter. A value of 0 matches only assets whose counter is exactly 0. A
	 * positive value matches only counters strictly greater than it.
	 */
	private int idleSeconds = -1;
	private int runSeconds = -1;
	private int stops = -1;
	private int openAlerts = -1;

	public AssetFilters() {
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them. Changing one method without
	 * the other shifts every later field.
	 */
	public AssetFilters(Parcel in) {
		status = in.readString();
		idleSeconds = in.readInt();
		runSeconds = in.readInt();
		stops = in.readInt();
		openAlerts = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(status);
		dest.writeInt(idleSeconds);
		dest.writeInt(runSeconds);
		dest.writeInt(stops);
		dest.writeInt(openAlerts);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getIdleSeconds() {
		return idleSeconds;
	}

	public void setIdleSeconds(int idleSeconds) {
		this.idleSeconds = idleSeconds;
	}

	public int getRunSeconds() {
		return runSeconds;
	}

	public void setRunSeconds(int runSeconds) {
		this.runSeconds = runSeconds;
	}

	public int getStops() {
		return stops;
	}

	public void setStops(int stops) {
		this.stops = stops;
	}

	public int getOpenAlerts() {
		return openAlerts;
	}

	public void setOpenAlerts(int openAlerts) {
		this.openAlerts = openAlerts;
	}

	public boolean areEmpty() {
		return this.status == null && this.idleSeconds == -1 && this.runSeconds == -1 && this.stops == -1 && this.openAlerts == -1;
	}

	public boolean assetPassesFilters(Asset asset) {
		// When no criterion is set, every asset passes and no status is computed.
		boolean isValid = areEmpty();

		if (!isValid) {
			DisplayableAsset.StatusAndSeconds statusAndSecondsForAsset = null;
			// The status is derived only when a status filter is set. The check that follows
			// relies on short-circuiting past the null holder when status is null.
			if (this.status != null) {
				statusAndSecondsForAsset = DisplayableAsset.getStatusAndSecondsFrom(asset);
			}
			isValid = (this.status == null || this.status.equals(statusAndSecondsForAsset.getStatus()));
			if (this.idleSeconds != -1) {
				// For example, idleSeconds 300 passes an asset with 301 idle seconds but not one
				// with 300. Any negative value other than -1 fails every asset.
				isValid &= (this.idleSeconds == 0 && asset.getDailySummaryIdlingSeconds() == 0) || (this.idleSeconds > 0 && asset.getDailySummaryIdlingSeconds() > this.idleSeconds);
			}
			if (this.runSeconds != -1) {
				isValid &= (this.runSeconds == 0 && asset.getDailySummaryTravelingSeconds() == 0) || (this.runSeconds > 0 && asset.getDailySummaryTravelingSeconds() > this.runSeconds);
			}
			if (this.stops != -1) {
				isValid &= (this.stops == 0 && asset.getDailySummaryStops() == 0) || (this.stops > 0 && asset.getDailySummaryStops() > this.stops);
			}
			if (this.openAlerts != -1) {
				isValid &= (this.openAlerts == 0 && asset.getDailySummaryOpenAlerts() == 0) || (this.openAlerts > 0 && asset.getDailySummaryOpenAlerts() > this.openAlerts);
			}
		}

		return isValid;
	}

	/**
	 * Android uses this creator to rebuild AssetFilters instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<AssetFilters> CREATOR = new Parcelable.Creator<AssetFilters>() {
		public AssetFilters createFromParcel(Parcel in) {
			return new AssetFilters(in);
		}

		public AssetFilters[] newArray(int size) {
			return new AssetFilters[size];
		}
	};
}
