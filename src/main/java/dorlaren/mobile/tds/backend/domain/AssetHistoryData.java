/*
 * Static helpers that build and parse the date strings ("MM/dd/yyyy") and time strings ("HH:mm")
 * used for asset history, with defaults taken from the current moment in a named timezone. The
 * default getters and getDateStringFor format in that zone, while both parsers use the device's
 * default zone. A parse failure falls back to the current date and time instead of throwing.
 */
package dorlaren.mobile.tds.backend.domain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AssetHistoryData {
	
	/**
	 * Only the minutes are cleared, not the seconds or milliseconds, so at 14:37 the default time
	 * reads 14:00.
	 */
	private static Date getCurrentDate(TimeZone timezone) {
		Calendar calendar = Calendar.getInstance(timezone);
		calendar.set(Calendar.MINUTE, 0);
		return calendar.getTime();
	}

	public static String getDefaultDate(String timezone) {
		// TimeZone.getTimeZone returns GMT for an unrecognized id, so a bad id quietly produces
		// GMT values.
		TimeZone tz = TimeZone.getTimeZone(timezone);
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
		dateFormatter.setTimeZone(tz);

		return dateFormatter.format(getCurrentDate(tz));	
	}

	public static String getDefaultTime(String timezone) {
		TimeZone tz = TimeZone.getTimeZone(timezone);
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
		timeFormatter.setTimeZone(tz);
		
		return timeFormatter.format(getCurrentDate(tz));
	}

	public static Calendar getCalendarForDateString(String date) {
		Calendar localCal = Calendar.getInstance();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
		try {
			// The parsed value is midnight of that date in the default zone. SimpleDateFormat is
			// lenient by default, so an out-of-range month rolls over into another year instead of
			// failing.
			localCal.setTime(dateFormatter.parse(date));
		} catch (ParseException e) {
			localCal.setTime(new Date());
		}
		return localCal;
	}

	public static String getDateStringFor(int year, int month, int day, String timezone) {
		TimeZone tz = TimeZone.getTimeZone(timezone);
		Calendar calendar = Calendar.getInstance(tz);

		calendar.set(Calendar.YEAR, year);
		// month is zero-based, as Calendar.MONTH expects, so passing 0 gives a string starting
		// with 01/.
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
		dateFormatter.setTimeZone(tz);

		return dateFormatter.format(calendar.getTime());		
	}

	public static Calendar getCalendarForTimeString(String time) {
		Calendar localCal = Calendar.getInstance();
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
		try {
			// Parsing only hours and minutes yields that time on the epoch day, so the date fields
			// of the returned calendar are not today's.
			localCal.setTime(timeFormatter.parse(time));
		} catch (ParseException e) {
			localCal.setTime(new Date());
		}
		return localCal;
	}

	public static String getTimeStringFor(int hourOfDay, int minute, String timezone) {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

		// Sets hour and minute on the current moment and formats them back, so passing 9 and 5
		// gives 09:05.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		
		return timeFormatter.format(calendar.getTime());
	}

}
