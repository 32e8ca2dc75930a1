/*
 * Converts a date string to epoch milliseconds, with the pattern supplied by the caller.
 */
package Cav.ML.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TimeMorpher
{
	/**
	 * Parses the date with the SimpleDateFormat pattern format and returns its epoch millis.
	 */
	public static long dateToMillis(String date, String format) throws ParseException
	{
		// Without a zone in the pattern, the JVM's default time zone applies; text that doesn't
		// match from the start throws ParseException.
		return new SimpleDateFormat(format).parse(date).getTime();
	}
}
