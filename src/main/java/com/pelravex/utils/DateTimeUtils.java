package com.pelravex.utils;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {
	/** FormatLiteral flag */
	public static final char FORMAT_LITERAL = '\'';
	/** Day Format flag*/
	public static final char FORMAT_DAY = 'd';
	/** Hour Format flag*/
	public static final char FORMAT_HOUR = 'h';
	/** Minute Format flag*/
	public static final char FORMAT_MINUTE = 'm';
	/** Second Format flag*/
	public static final char FORMAT_SECOND = 's';
	/** Inclusive type range */
	public static final String INCLUSIVE_TYPE_RANGE = "INCLUSIVE";
	/** Exclusive type range */
	public static final String EXCLUSIVE_TYPE_RANGE = "EXCLUSIVE";

	/**
	 * Adds days to a date
	 * @param original		Original date
	 * @param numDays		Number of days to add
	 * @return				New date
	 */
	public static Date addDaysToDate(Date original, int numDays) {
		//	Number of milliseconds in a day
		final long MILLIS_DAY = 86400000L;
		//	Total number of milliseconds in the original date
		long origMillis = 0;
		//	Total number of milliseconds to add to the original
		long newMillis = 0;
		if(original != null) {
			origMillis = original.getTime();
		}
		//	Calculate number of milliseconds
		newMillis = numDays * MILLIS_DAY;
		//	Return the new date
		return new Date(origMillis + newMillis);
	}

	/**
	 * Converts from seconds to a different time format
	 * @param numSeconds	Number of seconds
	 * @param format		Different format
	 * @return				A String containing the numSeconds in the specified format
	 */
	public static String convertFromSeconds(long numSeconds, String format) {
		StringBuffer result = new StringBuffer();
		String numDays, numHours, numMinutes;

		for (int i = 0; i < format.length(); i++) {
			char currentChar = format.charAt(i);

			switch (currentChar) {
			// Text between single quotes is copied as it is, and i ends on the closing quote. An
			// unclosed quote copies the rest of the format. Letters other than d, h, m and s are
			// always copied literally.
			case FORMAT_LITERAL:
				int j;
				for (j = i+1; j < format.length() && format.charAt(j) != FORMAT_LITERAL; j++) {
					result.append(format.charAt(j));
				}
				i = j;
				break;

			case FORMAT_DAY:
				numDays = ""+ numSeconds / 86400L;
				numSeconds = numSeconds % 86400L;
				i = appendPadded(currentChar, i, numDays, format, result);
				break;

			case FORMAT_HOUR:
				numHours = ""+ numSeconds / 3600L;
				numSeconds = numSeconds % 3600L;
				i = appendPadded(currentChar, i, numHours, format, result);
				break;

			case FORMAT_MINUTE:
				numMinutes = ""+ numSeconds / 60L;
				numSeconds = numSeconds % 60L;
				i = appendPadded(currentChar, i, numMinutes, format, result);
				break;

			case FORMAT_SECOND:
				i = appendPadded(currentChar, i, ""+numSeconds, format, result);
				numSeconds = 0;
				break;

			default:
				result.append(currentChar);
				break;
			}
		}

		return result.toString();
	}

	/**
	 * Appends the value left-padded with zeros to the number of repeated
	 * format letters starting at currentIndex
	 * @return	Index of the last repeated format letter
	 */
	private static int appendPadded(char formatLetter, int currentIndex, String value,
			String format, StringBuffer buffer) {

		int index = currentIndex + 1;
		while ((index < format.length()) && (format.charAt(index) == formatLetter)) {
			index++;
		}
		int diff = index - currentIndex;
		currentIndex = index - 1;

		for (; value.length() < diff; diff--) {
			buffer.append('0');
		}

		buffer.append(value);

		return currentIndex;
	}
	
	/**
	 * Check if a date is between two dates (lower - upper)
	 * @param lower	Low limit
	 * @param upper	High limit
	 * @param toCheck	Date to validate
	 * @param lenientIfNull	Limits can be null
	 * @return			TRUE if date is between limits
	 */
	public static boolean isInRange(Date lower, Date upper, Date toCheck, boolean lenientIfNull){
		//	Low limit OK
		boolean isLowLimitOK = ((lenientIfNull && lower == null) || !(toCheck.before(lower)))?true:false;
		//	High limit OK
		boolean isHighLimitOK = ((lenientIfNull && upper == null) || !(toCheck.after(upper)))?true:false;
		//	Return if date is in the range
		return (isLowLimitOK && isHighLimitOK)?true:false;
	}
	
	/**
	 * Check if a date is between two dates (lower - upper)
	 * @param lower	Low limit
	 * @param upper	High limit
	 * @param toCheck	Date to validate
	 * @return			TRUE if date is between limits
	 */
	public static boolean isInRange(Date lower, Date upper, Date toCheck){
		return isInRange(lower, upper, toCheck, false);
	}

	/**
	 * Check if a date is between two dates with a limit
	 * @param limitLow	Low limit
	 * @param limitUp	High limit
	 * @param dateToCheck	Date to validate
	 * @param dateFormat	Format for limits and date to check
	 * 			EXAMPLE "yyyy/MM/dd HH:mm:ss"
	 * @param limitType		INCLUSIVE = the border dates will belong to the range
	 * 			EXCLUSIVE = borders dates not included in the range
	 * @return			TRUE if Date is in the range of upper and lower limit
	 */
	public static boolean isInRange(Date limitLow, Date limitUp, Date dateToCheck,
			String dateFormat, String limitType) {

		DateFormat df = new SimpleDateFormat(dateFormat);
		Date newDT = new Date();
		Date newLimitLow = new Date();
		Date newLimitUp = new Date();

		//Tiempos
		try {
			df.setLenient(false);

			newDT = df.parse(df.format(dateToCheck));
			newLimitLow = df.parse(df.format(limitLow));
			newLimitUp = df.parse(df.format(limitUp));
		} catch (ParseException PE) {
			PE.printStackTrace();
			return false;
		}

		if (limitType.equals(INCLUSIVE_TYPE_RANGE)) {
			return !newDT.after(newLimitUp) && !newDT.before(newLimitLow);
		} else if (limitType.equals(EXCLUSIVE_TYPE_RANGE))	{
			return (newDT.after(newLimitLow) && newDT.before(newLimitUp));
		} else {
			return false;
		}
	}

	/**
	 * Returns a formated string time with regard to current time.
	 * Int parameters reffer directly to a Calendar field.
	 * @param field	Calendar Field
	 * @param offset	Offset relative to time now
	 * @param format	Format to apply to the result
	 * @return			A reformatted time with regard to current time
	 */
	public static final String getPeriodTimeWithRegardToNow(int field, int offset,
			String format){

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat(format);	
		cal.setTime(new Date());
		cal.add(field, offset);
		return formatter.format(cal.getTime());
	}

	/**
	 * Return the Spanish name of the month of the calendar setting
	 * @param cal Calendar object
	 * @return Month
	 */
	public static String getSpanishMonth(Calendar cal)	{

		String result = "";
		switch(cal.get(Calendar.MONTH))	{
		case 0	: {	result = "enero";
		break;	}

		case 1	: {	result = "febrero";
		break;	}

		case 2	: {	result = "marzo";
		break;	}

		case 3	: {	result = "abril";
		break;	}

		case 4	: {	result = "mayo";
		break;	}

		case 5	: {	result = "junio";
		break;	}

		case 6	: {	result = "julio";
		break;	}

		case 7	: {	result = "agosto";
		break;	}

		case 8	: {	result = "septiembre";
		break;	}

		case 9	: {	result = "octubre";
		break;	}

		case 10	: {	result = "noviembre";
		break;	}

		case 11	: {	result = "diciembre";
		break;	}

		}	//end-switch

		return result;
	}

	/**
	 * Return today's timestamp
	 * @return Today's timestamp
	 */
	public static Timestamp getTodayTimestamp()
	{
		return new Timestamp(System.currentTimeMillis());
	}

	public static String getStringDate(String format,Date date)throws ParseException
	{
		SimpleDateFormat formatter = new SimpleDateFormat(format);	
		return formatter.format(date);
	}

	public static String getStringDate(String format,Date date,TimeZone zone)throws ParseException
	{
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		formatter.setTimeZone(zone);
		return formatter.format(date);
	}

	public static Date getDate(String format,String strdate)throws ParseException
	{
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.parse(strdate);
	}

	public static Date getDate(String format,String strdate,TimeZone zone)throws ParseException
	{
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		formatter.setTimeZone(zone);
		return formatter.parse(strdate);
	}

	public static Date getDate(String format,int dd,int mm,int yyyy)throws ParseException
	{
		return getDate(format, buildDayMonthYear(dd, mm, yyyy));
	}

	/**
	 * Builds ddMMyyyy and pads a day or month from 1 to 9 to two digits. For example (5, 3, 2020)
	 * gives "05032020". The format passed to getDate must match this layout.
	 */
	private static String buildDayMonthYear(int dd,int mm,int yyyy)
	{
		String strdd=""+dd;
		String strmm=""+mm;

		if(dd>0  && dd < 10)
			strdd='0'+strdd;
		if(mm>0 && mm < 10)
			strmm='0'+strmm;
		return strdd+strmm+yyyy;
	}
}
