/*
 * Builds the time dimension key for a timestamp in the JVM default time zone. Minutes are rounded
 * down to a multiple of five and the result is formatted as yyyyMMddHHmm followed by "99", so a
 * time of 14:37 gives a key ending in 143599.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class JdbcUtil {


	private static SimpleDateFormat s_timeDimDateFormat = new SimpleDateFormat("yyyyMMddHHmm");

	public static final String getTimeDimensionKey(Long date){
		GregorianCalendar roundedDate = new GregorianCalendar();
		roundedDate.setTime(new Date(date));

		// round to 5 min
		int minutes = roundedDate.get(Calendar.MINUTE);
		roundedDate.set(Calendar.MINUTE, minutes -(minutes%5));

		return new StringBuilder(s_timeDimDateFormat.format(roundedDate.getTime())).append("99").toString();
	}
}
