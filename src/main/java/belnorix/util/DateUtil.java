package belnorix.util;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Static date helpers working in the JVM default zone. Dates parsed without a time are set to
 * 12:00:00, so a DST shift or reformatting in the same zone keeps the calendar day.
 */
public class DateUtil {

	public static final SimpleDateFormat dateForm = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
	public static final SimpleDateFormat dateForm2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat dateForm3 = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat dateForm4 = new SimpleDateFormat("dd-MM-yyyy");
	
	public static final SimpleDateFormat dateFormMin = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * Keys are lowercase, and several spellings map to the same month number.
	 */
	protected static Map<String, Integer> monthMap;
	static {
		Map<String, Integer> tmpMap = new HashMap<>();
	    tmpMap.put("jan", 1);
	    tmpMap.put("feb", 2);
	    tmpMap.put("mar", 3);
	    tmpMap.put("mrt", 3);
	    tmpMap.put("apr", 4);
	    tmpMap.put("may", 5);
	    tmpMap.put("mei", 5);
	    tmpMap.put("jun", 6);
	    tmpMap.put("jul", 7);
	    tmpMap.put("aug", 8);
	    tmpMap.put("sep", 9);
	    tmpMap.put("oct", 10);
	    tmpMap.put("okt", 10);
	    tmpMap.put("nov", 11);
	    tmpMap.put("dec", 12);
		monthMap = tmpMap;
	}
	
	/**
	 * getDay runs from 0 for Sunday to 6 in the default zone.
	 */
	public static String daynameLong(Date d) { // : 'Sunday' | 'Monday' | 'Tuesday' | 'Wednesday' | 'Thursday' | 'Friday' | 'Saturday'
		if (d.getDay() == 0) {
			return "Sunday";
		}
		if (d.getDay() == 1) {
			return "Monday";
		}
		if (d.getDay() == 2) {
			return "Tuesday";
		}
		if (d.getDay() == 3) {
			return "Wednesday";
		}
		if (d.getDay() == 4) {
			return "Thursday";
		}
		if (d.getDay() == 5) {
			return "Friday";
		}
		if (d.getDay() == 6) {
			return "Saturday";
		}
		return "? " + d.getDay();
	}
	
	public static String daynameShort(Date d) { // like `'Mo'`, `'Tu'`, `'We'`, `'Th'`, `'Fr'`, `'Sa'`, or `'Su'`
		String s = daynameLong(d);
		return s.substring(0, 2);
	}

	/**
	 * Compares the calendar day in the default zone, ignoring the time of day.
	 */
	public static boolean isSameDate(Date d1, Date d2) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String s1 = sdf.format(d1);
		String s2 = sdf.format(d2);
		if (s1.equals(s2)) {
			return true;
		}
		return false;
	}

	public static boolean isToday(Date d1) {
		return isSameDate(d1, new Date());
	}

	public static String twsNow() {
		return dateForm.format(Calendar.getInstance().getTime());
	}


	public static String nowDatetime() {
		return dateForm2.format(Calendar.getInstance().getTime());
	}

	public static String nowDate() {
		return dateForm3.format(Calendar.getInstance().getTime());
	}

	public static Date now() {
		return new Date();
	}

	/**
	 * Milliseconds are not reset, so the result still carries the current ones.
	 */
	public static Date oclock() { // shorthand DateUtil.now(), but with 0 hours, minutes and seconds 
		Date d = new Date();
		d.setHours(0);
		d.setMinutes(0);
		d.setSeconds(0);
		return d;
	}

	@SuppressWarnings("deprecation")
	public static Date string2datetime(String d) { // format YYYYMMDD or YYYY-MM-DD HH:MM:SS also possible `/Date(1297209137257)/`
		if (d == null) {
			return null;
		}
		Date r = null;
		// Checked before the eight-digit branch, since a millisecond epoch also starts with eight
		// digits.
		if (d.matches("^\\d{12,}$")) { // probably epoc with ms
			return msecepoc2date(d);
		}
		// At most one character is allowed on each side, so both `/Date(123)/` and `Date(123)`
		// match.
		if (d.matches("^.{0,1}Date\\(\\d+\\).{0,1}$")) { // /Date(1297209137257)/
			String n = d.replaceAll("^.{0,1}Date\\((\\d+)\\).{0,1}$", "$1");
			Long timestamp = NumberUtil.tryParseLong(n);
			r = new Date(timestamp);
			return r;
		} else if (d.matches("^\\d{8}.*")) { // date without time, leading zero's
			r = string2date(d.substring(0, 8));
		} else if (d.matches("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}.*")) { // two digits seconds will be ignored, but we do look for more
			// string2date reads only the first 10 characters; the time is filled in below from the
			// full text.
			r = string2date(d.substring(0, 15));
		} else if (d.matches("^\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}.*")) { // date, time without seconds
			r = string2date(d.substring(0, 15));
		} else if (d.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}$")) { // replace the 'T' by a space 
			r = string2datetime(d.replace('T', ' '));
		} else if (d.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}$")) { // replace the 'T' by a space + seconds
			r = string2datetime(d.replace('T', ' '));
		} else if (d.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\+.*")) { // 2022-01-01T12:31:20+0100
			try {
				DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[xxx][xx]");
				ZonedDateTime zdt = ZonedDateTime.parse(d, f);
				// toEpochSecond drops sub-second precision. A failed parse is printed and the
				// method returns null.
				r = new Date(zdt.toEpochSecond() * 1000);
				return r;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (d.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z$")) { // 2022-01-24T23:59:59.000Z
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				// The trailing Z becomes +0000 so the Z pattern letter reads it as UTC.
				r = sdf.parse(d.replaceAll("Z$", "+0000"));
				return r;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// A time must be found in the text or the result is null. So a bare `20220101` returns
		// null here while string2date accepts it.
		if (r != null) { // potential time extension, like `14-05-2019 20:39`
			boolean timeFound = false;
			// The greedy leading `.*` picks the last HH:mm:ss in the text. When nothing matches,
			// replaceAll returns the input unchanged, which the shape check below rejects.
			String time = d.replaceAll(".*(\\d{2}:\\d{2}:\\d{2}).*", "$1");
			if (time.matches("^\\d{2}:\\d{2}:\\d{2}$")) {
				String[] timeTokens = time.split(":");
				int h = NumberUtil.tryParseInt(timeTokens[0]);
				int m = NumberUtil.tryParseInt(timeTokens[1]);
				int s = NumberUtil.tryParseInt(timeTokens[2]);
				r.setHours(h);
				r.setMinutes(m);
				r.setSeconds(s);
				timeFound = true;
			}
			if (timeFound == false) {
				String time2 = d.replaceAll(".*(\\d{2}:\\d{2}).*", "$1");
				if (time2.matches("^\\d{2}:\\d{2}$")) {
					String[] timeTokens = time2.split(":");
					int h = NumberUtil.tryParseInt(timeTokens[0]);
					int m = NumberUtil.tryParseInt(timeTokens[1]);
					int s = 0;
					r.setHours(h);
					r.setMinutes(m);
					r.setSeconds(s);
					timeFound = true;
				}
			}
			if (timeFound == false) { // needs a valid time token otherwise don't accept anything
				r = null;
			}
		}
		return r;
	}
	
	public static Date string2date(String d) { // format YYYYMMDD or YYYY-MM-DD or /Date(1297209137257)/ or some other common formats
		if (d == null) {
			return null;
		}
		int year = -1;
		int month = -1;
		int day = -1;
		if (d.matches("^.{0,1}Date\\(\\d+\\).{0,1}$")) { // /Date(1297209137257)/
			String n = d.replaceAll("^.{0,1}Date\\((\\d+)\\).{0,1}$", "$1");
			Long timestamp = NumberUtil.tryParseLong(n);
			return new Date(timestamp);
		}
		if (d.matches("^\\d{4}-\\d{2}-\\d{2}.*")) { // if longer than an iso string (only first 10 char)
			String[] tokens = d.substring(0, 10).split("-");
			year = NumberUtil.tryParseInt(tokens[0]);
			month = NumberUtil.tryParseInt(tokens[1]);
			day = NumberUtil.tryParseInt(tokens[2]);
		} else if (d.matches("^\\d{2}-\\d{2}-\\d{4}.*")) { // if longer than an iso string (only first 10 char)
			String[] tokens = d.substring(0, 10).split("-");
			year = NumberUtil.tryParseInt(tokens[2]);
			month = NumberUtil.tryParseInt(tokens[1]);
			day = NumberUtil.tryParseInt(tokens[0]);
		} else if (d.matches("^\\d{2}-\\d{2}-\\d{4}$")) { // no tailing hours etc.
			String[] tokens = d.split("-");
			year = NumberUtil.tryParseInt(tokens[2]);
			month = NumberUtil.tryParseInt(tokens[1]);
			day = NumberUtil.tryParseInt(tokens[0]);
		} else if (d.matches("^\\d{6}$")) { // two digits year, taken as 20xx
			year = NumberUtil.tryParseInt(d.substring(0, 2)) + 2000;
			month = NumberUtil.tryParseInt(d.substring(2, 4));
			day = NumberUtil.tryParseInt(d.substring(4, 6));
		} else if (d.matches("^\\d{8}$")) {
			year = NumberUtil.tryParseInt(d.substring(0, 4));
			month = NumberUtil.tryParseInt(d.substring(4, 6));
			day = NumberUtil.tryParseInt(d.substring(6, 8));
		}  else if (d.matches("^\\d{12,}$")) { // millisec epoc
			Long l = NumberUtil.tryParseLong(d);
			return new Date(l);
		} else { // try formats like `29th Jul 2016`, `02 Dec 09`, `29 MAR 08`" -> only format with 4 digit year is detected
			// HashMap order is unspecified, so when the text holds more than one key, the month
			// kept is the one seen last. Two-digit years such as `02 Dec 09` fail the four-digit
			// test and yield null.
			for (String k : monthMap.keySet()) {
				if (d.toLowerCase().contains(k)) {
					Integer possibleMonth = monthMap.get(k);
					Integer possibleYear = null;
					Integer possibleDay = null;
					if (d.matches("\\D*\\d{1,2}\\D*\\d{4}.*")) {
						possibleYear = NumberUtil.tryParseInt(d.replaceAll("\\D*\\d{1,2}\\D*(\\d{4}).*", "$1"));
						possibleDay = NumberUtil.tryParseInt(d.replaceAll("\\D*(\\d{1,2})\\D*\\d{4}.*", "$1"));
					} else if (d.matches("\\D*\\d{4}\\D*\\d{1,2}\\D*")) {
						possibleYear = NumberUtil.tryParseInt(d.replaceAll("\\D*(\\d{4})\\D*\\d{1,2}\\D*", "$1"));
						possibleDay = NumberUtil.tryParseInt(d.replaceAll("\\D*\\d{4}\\D*(\\d{1,2})\\D*", "$1"));
					}
					// Only years 1971 to 2499 and days 1 to 31 are accepted; the day is not
					// checked against the month.
					if (possibleYear != null && possibleDay != null 
							&& possibleYear > 1970 && possibleYear < 2500 && (possibleDay >= 1 && possibleDay <= 31)) {
						year = possibleYear;
						month = possibleMonth;
						day = possibleDay;
					}
				}
			}
		}
		if (year == -1) { // not filled
			return null;
		}
		// Calendar.getInstance is lenient, so out-of-range parts roll over: `2022-13-01` becomes
		// 2023-01-01. Milliseconds are not set and keep the current time's value.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month - 1);
		c.set(Calendar.DATE, day);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		return c.getTime();
	}
	
	public static int string2ymd(String s) { // go via Date to test its valid
		Date d = string2date(s);
		return date2ymd(d);
	}

	@SuppressWarnings("deprecation")
	public static Date msecepoc2date(String s) { // for example Twitter `createdAt` value e.g. `1581276589000`
		Long l = NumberUtil.tryParseLong(s);
		if (l == null) {
			return null;
		}
		return msecepoc2date(l);
	}

	@SuppressWarnings("deprecation")
	public static Date msecepoc2date(Long s) { // for example Twitter `createdAt` value e.g. `1581276589000`
		Date d = new Date();
		d.setTime(s);
		return d;
	}
	

	public static String date2string(String d) {
		Date d2 = string2date(d);
		if (d2 == null) {
			return null;
		}
		return date2string(d2);
	}
	
	public static String date2string(Date d) { // format YYYY-MM-DD
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(d); // yes as date was correct time should be 12 and this dst err not occur
	}

	public static String datetime2string(Date d) { // format YYYY-MM-DD HH:MM:SS
		if (d == null) {
			return null;
		}
		return dateForm2.format(d);
	}

	public static String datetime2stringmin(Date d) { // format YYYY-MM-DD HH:MM
		if (d == null) {
			return null;
		}
		return dateFormMin.format(d);
	}
	
	public static Integer date2ymd(Date d) { // `20180208`
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return Integer.parseInt(sdf.format(d));
	}

	@SuppressWarnings("deprecation")
	public static Date ymd2date(int ymd) { // 20180208 ->
		// 20180208 gives year 2018, month 2, day 8. The deprecated constructor takes years since
		// 1900 and a zero-based month.
		int year = ymd / 10000;
		int month = (ymd / 100) % 100;
		int day = ymd % 100;
		Date d = new Date(year - 1900, month - 1, day);
		d.setHours(12);
		d.setMinutes(0);
		d.setSeconds(0);
		return d;
	}
	
	@SuppressWarnings("deprecation")
	public static Date ymdhm2date(long ymdhm) { // 201803011230 -> 
		// 201803011230 gives 2018-03-01 12:30. Each quotient is cast to int before % 100, and
		// ymdhm / 100 fits an int only for years up to 2147.
		int year = (int)(ymdhm / 100000000);
		int month = (int)(ymdhm / 1000000) % 100;
		int day = (int)(ymdhm / 10000) % 100;
		int hour = (int)(ymdhm / 100) % 100;
		int min = (int)(ymdhm % 100);
		Date d = new Date(year - 1900, month - 1, day);
		d.setHours(hour);
		d.setMinutes(min);
		d.setSeconds(0);
		return d;
	}

	public static String ymd2string(int ymd) { // 20180208 -> YYYY-MM-DD
		Date d = ymd2date(ymd);
		return date2string(d);
	}

	public static String ymdhm2string(long ymdhm) { // same as string: YYYY-MM-DD HH:MM date format
		Date d = ymdhm2date(ymdhm);
		return datetime2stringmin(d);
	}
	public static int ymdNow() {
		return date2ymd(new Date());
	}

	/**
	 * Duration.toDays counts whole 24-hour periods, truncated toward zero, so 23 hours apart gives
	 * 0. The Date overload counts calendar days instead.
	 */
	public static int daysBetween(LocalDateTime d1, LocalDateTime d2) {
		Long l = Duration.between(d1, d2).toDays();
		return l.intValue(); 
	}

	public static int daysBetween(LocalDateTime d1, Date d2) {
		LocalDateTime ld2 = Instant.ofEpochMilli(d2.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime();
		return daysBetween(d1, ld2);
	}

	/**
	 * Counts calendar-day changes in the default zone, ignoring the time: 23:00 to 01:00 the next
	 * day gives 1. The result is negative when d2 is earlier.
	 */
	public static int daysBetween(Date d1, Date d2) {
		final LocalDate ld1 = d1.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		final LocalDate ld2 = d2.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		return (int) ChronoUnit.DAYS.between(ld1, ld2);
	}
	
	/**
	 * Both strings must be readable by string2date.
	 */
	public static int daysBetween(String strD1, String strD2) {
		Date d1 = string2date(strD1);
		Date d2 = string2date(strD2);
		return daysBetween(d1, d2);
	}
	
	public static int daysBetween(String strD1, Date d2) {
		Date d1 = string2date(strD1);
		return daysBetween(d1, d2);
	}

	public static int daysBetween(Date d1, String strD2) {
		Date d2 = string2date(strD2);
		return daysBetween(d1, d2);
	}
	
	/**
	 * Works as years * 12 months, so Feb 29 minus one year gives Feb 28.
	 */
	public static Date previousYear(Date d, Integer years) { // a year is a year, like `nextYear(calculatedDate, 1)`, so the number of days in between may differ
		return previousMonth(d, years * 12);
	}
	
	public static Date nextYear(Date d, Integer years) { // a year is a year, like `nextYear(calculatedDate, 1)`, so the number of days in between may differ
		return nextMonth(d, years * 12);
	}
	
	public static Date previousMonth(Date d, Integer months) { // a month is a month, like `nextMonth(date, 1)`, so the number of days in between may differ
		return nextMonth(d, months * -1);
	}

	/**
	 * Adds whole calendar months, keeping the day of month where it exists, at 12:00:00. A last
	 * day of a month maps to the last day of the target month. Jan 31 +1 gives Feb 28 (29 in leap
	 * years), Feb 28 +1 in a non-leap year gives Mar 31, and Jan 30 +1 gives Feb 28. Negative
	 * months go back, and month overflow rolls the year.
	 */
	public static Date nextMonth(Date d, Integer months) { // a month is a month, like `nextMonth(date, 1)`, so the number of days in between may differ
		Date d2 = (Date)d.clone();
		d2.setHours(12);
		d2.setMinutes(0);
		d2.setSeconds(0);
		Integer startDate = d2.getDate(); // first the start date
		Date d3 = (Date)d.clone();
		d3.setMonth(d3.getMonth() + 1);
		// Day 0 of the next month is the last day of this one, e.g. 28 or 29 for a February date.
		d3.setDate(0); // this way we get last day of the month 
		Integer daysInMonth = d3.getDate(); // last day of the month
		d2.setDate(15); // now set day middle of the month, so we can apply the month without the risk of rolling over due to february for example
		d2.setMonth(d2.getMonth() + months);
		d3 = (Date)d2.clone();
		d3.setMonth(d3.getMonth() + 1);
		d3.setDate(0); // this way we get last day of the month 
		Integer daysInNewMonth = d3.getDate(); // last day of the month
		if (startDate == daysInMonth) { // last day
			d2.setDate(daysInNewMonth);
		} else {
			if (startDate <= daysInNewMonth) {
				d2.setDate(startDate);
			} else {
				d2.setDate(daysInNewMonth); // this way we prevent rolling over in case of february, if first day not in next month so set it last day of the month
			}
		}
		return d2;
	}
	
	public static Date previousWeek(Date d, Integer weeks) { // a week is a week, like `nextWeek(date, 1)`, so the number of days in between may differ
		return nextDay(d, weeks * -7);
	}
	
	public static Date nextWeek(Date d, Integer weeks) { // a week is a week, like `nextWeek(date, 1)`, so the number of days in between may differ
		return nextDay(d, weeks * 7);
	}
	
	public static Date previousDay(Integer days) { // shortcut for previousDay(new Date(), days)
		return previousDay(new Date(), days);
	}

	public static Date previousDay(Date d, Integer days) { // like add / substract days
		return nextDay(d, days * -1);
	}
	
	public static Date nextDay(Integer days) { // shortcut for nextDay(new Date(), days)
		return nextDay(new Date(), days); // shortcut to calculate from now
	}

	/**
	 * Lenient setDate rolls over month and year ends, e.g. Jan 30 plus 5 days is Feb 4.
	 * Milliseconds are kept from d.
	 */
	public static Date nextDay(Date d, Integer days) { // add days, time set to 12:00 to avoid daylight saving issues
		Date d2 = (Date)d.clone();
		d2.setHours(12);
		d2.setMinutes(0);
		d2.setSeconds(0);
		d2.setDate(d2.getDate() + days); // simply add days
		return d2;
	}
	
	/**
	 * The unit must be exactly `day`, `week`, `month` or `year` in lower case; anything else
	 * returns null.
	 */
	public static Date calcDate(Date refDate, String unit, Integer time) {
		if ("day".equals(unit)) {
			return nextDay(refDate, time);
		}
		if ("week".equals(unit)) {
			return nextWeek(refDate, time);
		}
		if ("month".equals(unit)) {
			return nextMonth(refDate, time);
		}
		if ("year".equals(unit)) {
			return nextYear(refDate, time);
		}
		return null;
	}
	
	public static Integer unixTimestamp() {
		Long unixTime = System.currentTimeMillis() / 1000L;
		// Once the seconds exceed Integer.MAX_VALUE the result wraps to a negative number.
		return unixTime.intValue(); // truncated to int
	}
	
	/**
	 * Milliseconds are dropped first, then Math.round rounds half up: 90 s gives 2, -90 s gives
	 * -1.
	 */
	public static int minsBetween(Date timeStart, Date timeEnd) { // diff in minutes
		long l = timeEnd.getTime() - timeStart.getTime();
		l = l / 1000; // to seconds
		Double mins = l / 60.0;
		Long rounded = Math.round(mins);
		return rounded.intValue();
	}
	
	public static int minsBetween(int timeStart, int timeEnd) { // just numbers, e.g. 825 930 result in 65 minutes
		int m1 = timeStart % 100;
		int m2 = timeEnd % 100;
		// There is no wrap past midnight: 2330 to 0030 gives -1380.
		int hdiff = ((timeEnd / 100) - (timeStart / 100));
		int b = hdiff * 60;
		b += m2 - m1;
		return b;
	}
	
	public static int minusMinutes(int start, int minutes) { // subtract minutes from a time like `1230`, wrapping within a day
		return plusMinutes(start, minutes * -1);
	}
	
	/**
	 * 2330 plus 90: 1410 + 90 = 1500, mod 1440 is 60, returned as 100. 30 minus 45: -45 becomes
	 * 1395, 30 + 1395 = 1425, returned as 2345. The minute part of start is taken as below 60.
	 */
	public static int plusMinutes(int start, int minutes) { // add minutes to a time like `1230`, wrapping within a day
		minutes = minutes % 1440; // prevent than more than 24 h
		if (minutes < 0) { // if negative we wish than a positive value
			minutes = 1440 + minutes;
		}
		int sm = start % 100;
		int sh = (start - sm) / 100;
		int m = sh * 60 + sm; // takes start of the day as reference
		m = m + minutes; // now plus minutes
		m = m % 1440; // prevent than more than 24 h
		int r = m % 60; // minutes part
		r += ((m - r) / 60) * 100;
		return r;
	}

	public static boolean validTime(String t) { // like `13:20`
		if (t == null || !t.matches("^\\d{2}:\\d{2}$")) {
			return false; 
		}
		String[] toks = t.split(":");
		Integer h = NumberUtil.tryParseInt(toks[0]);
		Integer m = NumberUtil.tryParseInt(toks[1]);
		// Hours 0 to 24 are accepted, so `24:59` passes.
		if (h < 0 || h > 24) {
			return false;
		}
		if (m < 0 || m > 59) {
			return false;
		}
		return true;
	}

	/**
	 * Only the shape is checked, not the ranges: `2022-13-45 99:99` passes.
	 */
	public static boolean validDateTime(String t) {
		if (t == null) {
			return false; 
		}
		if (t.matches("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}$")) {
			return true;
		} else if (t.matches("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}$")) {
			return true;
		} else if (t.matches("^\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}$")) {
			return true;
		} else if (t.matches("^\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2}$")) {
			return true;
		}
		return false;
	}


	/**
	 * Shape only, so `2022-13-45` passes.
	 */
	public static boolean validDate(String t) {
		if (t == null) {
			return false; 
		}
		if (t.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
			return true;
		} else if (t.matches("^\\d{2}-\\d{2}-\\d{4}$")) {
			return true;
		}
		return false;
	}

	public static void main(String[] args) {
		try {
			System.out.println("Test: " + string2date("05-08-2025 00:00"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
