/*
 * Holds four text-style strings for a report row and carries them between components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the fields in the same order.
 * Android uses CREATOR to rebuild instances.
 */
package dorlaren.mobile.tds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data model class for the Report Rows Style.
 */
public class SimpleReportRowStyle implements Parcelable {

    /**
     * Colour and font values are kept as plain strings; nothing here parses or checks them.
     */
    private String backgroundColor;
    private String textColor;
    private String textFontFamily;
    private String textFontStyle;

    public static final Parcelable.Creator<SimpleReportRowStyle> CREATOR = new Parcelable.Creator<SimpleReportRowStyle>() {
        @Override
        public SimpleReportRowStyle createFromParcel(Parcel in) {
            return new SimpleReportRowStyle(in);
        }

        @Override
        public SimpleReportRowStyle[] newArray(int size) {
            return new SimpleReportRowStyle[size];
        }
    };

    /**
     * Reads the strings in the exact order writeToParcel writes them; changing one method's order
     * alone would put values into the wrong fields.
     */
    public SimpleReportRowStyle(Parcel in) {
        backgroundColor = in.readString();
        textColor = in.readString();
        textFontFamily = in.readString();
        textFontStyle = in.readString();
    }

    /**
     * Every field stays null until set; Parcel writes and reads null strings, so an unset field
     * comes back as null.
     */
    public SimpleReportRowStyle() {};

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(backgroundColor);
        dest.writeString(textColor);
        dest.writeString(textFontFamily);
        dest.writeString(textFontStyle);
    }

    public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	public String getTextFontFamily() {
		return textFontFamily;
	}

	public void setTextFontFamily(String textFontFamily) {
		this.textFontFamily = textFontFamily;
	}

	public String getTextFontStyle() {
		return textFontStyle;
	}

	public void setTextFontStyle(String textFontStyle) {
		this.textFontStyle = textFontStyle;
	}

}
