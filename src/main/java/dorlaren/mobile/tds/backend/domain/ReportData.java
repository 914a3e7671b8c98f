/*
 * Holds a report table as rows of strings, with an optional style per row and an optional message.
 * All three are final and set once in a constructor. Arrays are stored as passed, and the getters
 * return them directly, so callers share them. Parcelling writes the row count, each row, the
 * style array, then the message, and the Parcel constructor reads them back in that order.
 */
package dorlaren.mobile.tds.backend.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import dorlaren.mobile.tds.SimpleReportRowStyle;

public class ReportData implements Parcelable {

	private final String[][] mArray;
	private final SimpleReportRowStyle[] mStyles;
	private final String message;
	
	public ReportData(String[][] array, SimpleReportRowStyle[] styles) {
		mArray = array;
		mStyles = styles;
		message = null;
	}
	
	public ReportData(String[][] array, SimpleReportRowStyle[] styles, String message) {
		mArray = array;
		mStyles = styles;
		this.message = message;
	}
	
	public ReportData(String[][] array, String message) {
		mArray = array;
		// Without styles, an array of nulls is made with one entry per row. A null table here
		// would throw.
		mStyles = new SimpleReportRowStyle[array.length];
		this.message = message;
	}
	
	public ReportData(String[][] array) {
		mArray = array;
		mStyles = new SimpleReportRowStyle[array.length];
		message = null;
	}
	
	public ReportData(Parcel inParcel) {
		
		// The row count is written first so each row can then be read back as its own string
		// array.
		int size = inParcel.readInt();
		
		String[][] tempStringArray = new String[size][];
		for (int i = 0; i < size; i++) {
			tempStringArray[i] = inParcel.createStringArray();
		}
		mArray = tempStringArray;
		
		// readParcelableArray returns an array typed as Parcelable, so it is copied into a
		// SimpleReportRowStyle array. A null result falls back to one null style per row.
		Parcelable[] temp = inParcel.readParcelableArray(SimpleReportRowStyle.class.getClassLoader());
		if (temp != null) {
			mStyles = Arrays.copyOf(temp, temp.length, SimpleReportRowStyle[].class);
		} else {
			mStyles = new SimpleReportRowStyle[size];
		}
		message = inParcel.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel outParcel, int flags) {
		// The table itself must be non-null; a null row is written and read back as null.
		int size = mArray.length;
		outParcel.writeInt(size);
		for (int i = 0; i < size; i++) {
			outParcel.writeStringArray(mArray[i]);
		}
		outParcel.writeParcelableArray(mStyles, flags);
		outParcel.writeString(message);
	}
	
	public static final Parcelable.Creator<ReportData> CREATOR = new Creator<ReportData>() {
		
		@Override
		public ReportData[] newArray(int size) {
			return new ReportData[size];
		}
		
		@Override
		public ReportData createFromParcel(Parcel source) {
			return new ReportData(source);
		}
	};

	/**
	 * The stored array is returned as is, so changes made by the caller are visible in this
	 * object.
	 */
	public String[][] getmArray() {
		return mArray;
	}

	public SimpleReportRowStyle[] getmStyles() {
		return mStyles;
	}

	public String getMessage() {
		return message;
	}

	
}
