/*
 * Converts between Date objects, the three small value types at the bottom, fixed-pattern strings
 * (yyyy-MM-dd, kk:mm, or both joined by a space) and the device's locale display strings. refresh
 * builds the display formats and one shared Calendar, and every method that touches that mutable
 * state does so inside synchronized(lock). Month values in the value types are zero-based, as
 * Calendar.MONTH gives them, while the fixed-pattern strings carry one-based months. Display
 * date-times join date and time with " - ", and getDateTimeInfo(String) splits on that separator.
 */
package com.allefen.portodb.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DateTimeHelper {
	
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	
	private static final String TIME_FORMAT = "kk:mm";
	
	private static final String DATE_TIME_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;
	
	private static final String WEEK_DAY_FORMAT = "EEEE";
	
	/**
	 * Guards the calendar and the DateFormat fields, which are mutable and not thread-safe;
	 * refresh replaces them under the same lock.
	 */
	private final Object lock = new Object();
	
	private final Context context;
	
	/**
	 * Filled by refresh from the context's locale settings; the parsers try medium, then long,
	 * then the default format.
	 */
	private DateFormat mediumDateFormat;
	private DateFormat longDateFormat;
	private DateFormat defaultDateFormat;
	private DateFormat defaultTimeFormat;
	private boolean is24HourFormat;
	/**
	 * Scratch calendar reused by every conversion; it is only valid while lock is held.
	 */
	private Calendar calendar;
	
	public DateTimeHelper(Context context) {
		this.context = context;
		
		// The formats and the calendar must exist before any other method runs.
		refresh();
	}

	public DateInfo getCurrentDateInfo() {
		return getDateInfo(new Date());
	}

	public DateTimeInfo getCurrentDateTimeInfo() {
		return getDateTimeInfo(new Date());
	}

	public TimeInfo getCurrentTimeInfo() {
		return getTimeInfo(new Date());
	}

	public DateInfo getDateInfo(Date date) {
		if(date == null)
			return null;
		
		synchronized(lock) {
			calendar.setTime(date);
			return new DateInfo(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
	}

	/**
	 * Splits a yyyyMMdd integer by division: the year is the digits above the last four, then
	 * comes the one-based month, then the day; the month is made zero-based for DateInfo, and no
	 * range check is done.
	 */
	public DateInfo getDateInfo(int date) {
		int year = (date / 10000);
		// The compound assignment cuts date down to its last four digits, so day is what remains
		// after taking out the month's hundreds.
		int month = (date -= 10000 * year) / 100;
		int day = date - 100 * month;
		
		return new DateInfo(year, month - 1, day);
	}

	/**
	 * Accepts locale display text, not the fixed pattern; the first of the three formats that
	 * parses wins, and null means none did.
	 */
	public DateInfo getDateInfo(String date) {
		if(date == null)
			return null;

		synchronized(lock) {
			try {
				return getDateInfo(mediumDateFormat.parse(date));
			} catch (ParseException e) {
			}
			
			try {
				return getDateInfo(longDateFormat.parse(date));
			} catch (ParseException e) {
			}
			
			try {
				return getDateInfo(defaultDateFormat.parse(date));
			} catch (ParseException e) {
			}
		}
		
		return null;
	}

	public String getDateRaw(DateInfo date) {
		if(date == null)
			return null;
		
		return getDateRaw(date.year, date.month, date.day);
	}

	/**
	 * month is zero-based; only the date fields are set, so the time fields keep the shared
	 * calendar's earlier values, which the date-only pattern does not print.
	 */
	public String getDateRaw(int year, int month, int day) {
		synchronized(lock) {
			calendar.set(year, month, day);
			return android.text.format.DateFormat.format(DATE_FORMAT, calendar).toString();
	    }
	}

	/**
	 * Converts display text to the fixed pattern; text that does not parse reaches
	 * getDateRaw(DateInfo) as null and gives null.
	 */
	public String getDateRaw(String date) {
		if(date == null)
			return null;
		
		return getDateRaw(getDateInfo(date));
	}

	public String getDateStr(Date date) {
		if(date == null)
			return null;
		
		synchronized(lock) {
			return mediumDateFormat.format(date);
	    }
	}

	/**
	 * Takes yyyy-MM-dd, optionally followed by one space and a time that is ignored, and returns
	 * the locale medium date; any other shape or a non-numeric part gives null.
	 */
	public String getDateStr(String date) {
		if(date == null)
			return null;
		
		String[] dateTimeArr = date.split(" ");
		
		if(dateTimeArr.length == 1 || dateTimeArr.length == 2) {
			synchronized(lock) {
				try {
					String[] dateArr = dateTimeArr[0].split("-");
					if(dateArr.length == 3) {
						int year = Integer.parseInt(dateArr[0]);
						int month = Integer.parseInt(dateArr[1]);
						int day = Integer.parseInt(dateArr[2]);
						
						// The input month is one-based, so it is shifted for Calendar; because the
						// calendar is lenient, out-of-range parts roll over instead of failing.
						calendar.set(year, month - 1, day, 0, 0);
				        return getDateStr(calendar.getTime());
					}
				} catch(NumberFormatException e) {
				}
			}
		}
		
		return null;
	}

	public DateTimeInfo getDateTimeInfo(Date datetime) {
		if(datetime == null)
			return null;
		
		synchronized(lock) {
			calendar.setTime(datetime);
			return new DateTimeInfo(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		}
	}

	/**
	 * Parses the form built by getDateTimeStr(Date): a lone date becomes midnight, a date plus
	 * time needs both parts to parse, and any other split gives null.
	 */
	public DateTimeInfo getDateTimeInfo(String datetime) {
		if(datetime == null)
			return null;
		
		String[] arr = datetime.split(" - ");
		
		if(arr.length == 1) {
			DateInfo date = getDateInfo(arr[0]);
			if(date != null)
				return new DateTimeInfo(date, (TimeInfo)null);
		} else if(arr.length == 2) {
			DateInfo date = getDateInfo(arr[0]);
			TimeInfo time = getTimeInfo(arr[1]);
			
			if(date != null && time != null)
				return new DateTimeInfo(date, time);
		}
		
		return null;
	}

	public String getDateTimeRaw(DateTimeInfo datetime) {
		if(datetime == null)
			return null;
		
		return getDateTimeRaw(datetime.year, datetime.month, datetime.day, datetime.hour, datetime.minute);
	}

	/**
	 * month is zero-based; seconds keep the shared calendar's previous value, but the pattern does
	 * not print them.
	 */
	public String getDateTimeRaw(int year, int month, int day, int hour, int minute) {
		synchronized(lock) {
			calendar.set(year, month, day, hour, minute);
			return android.text.format.DateFormat.format(DATE_TIME_FORMAT, calendar).toString();
		}
	}

	public String getDateTimeRaw(String datetime) {
		if(datetime == null)
			return null;
		
		return getDateTimeRaw(getDateTimeInfo(datetime));
	}

	public String getDateTimeStr(Date datetime) {
		if(datetime == null)
			return null;
		
		synchronized(lock) {
			return mediumDateFormat.format(datetime) + " - " + defaultTimeFormat.format(datetime);
		}
	}

	/**
	 * Accepts a fixed-pattern date, a fixed-pattern time, or both separated by one space, and
	 * returns the locale display date-time; a date alone is shown at midnight.
	 */
	public String getDateTimeStr(String datetime) {
		if(datetime == null)
			return null;
		
		String[] dateTimeArr = datetime.split(" ");
		
		if(dateTimeArr.length == 1) {
			synchronized(lock) {
				try {
					String[] dateArr = dateTimeArr[0].split("-");
					// Both splits run on the single token so that it can be either a date or a
					// time; the date test is checked first.
					String[] timeArr = dateTimeArr[0].split(":");
					
					if(dateArr.length == 3) {
						int year = Integer.parseInt(dateArr[0]);
						int month = Integer.parseInt(dateArr[1]);
						int day = Integer.parseInt(dateArr[2]);
						
						calendar.set(year, month - 1, day, 0, 0);
				        return getDateTimeStr(calendar.getTime());
					} else if(timeArr.length == 2) {
						int hour = Integer.parseInt(timeArr[0]);
						int minute = Integer.parseInt(timeArr[1]);
						
						// A time alone is set on a placeholder day built from zeros, which the
						// lenient calendar accepts.
						calendar.set(0, 0, 0, hour, minute);
				        return getDateTimeStr(calendar.getTime());
					}
				} catch(NumberFormatException e) {
				}
			}
		} else if(dateTimeArr.length == 2) {
			synchronized(lock) {
				try {
					String[] dateArr = dateTimeArr[0].split("-");
					String[] timeArr = dateTimeArr[1].split(":");
					
					if(dateArr.length == 3 && timeArr.length == 2) {
						int year = Integer.parseInt(dateArr[0]);
						int month = Integer.parseInt(dateArr[1]);
						int day = Integer.parseInt(dateArr[2]);
						
						int hour = Integer.parseInt(timeArr[0]);
						int minute = Integer.parseInt(timeArr[1]);
						
						calendar.set(year, month - 1, day, hour, minute);
				        return getDateTimeStr(calendar.getTime());
					}
				} catch(NumberFormatException e) {
				}
			}
		}
		
		return null;
	}

	public TimeInfo getTimeInfo(Date time) {
		if(time == null)
			return null;
		
		synchronized(lock) {
			calendar.setTime(time);
			return new TimeInfo(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		}
	}

	/**
	 * Splits an HHmm integer: 930 gives hour 9 and minute 30; no range check is done.
	 */
	public TimeInfo getTimeInfo(int time) {
		int hour = (time / 100);
		int minute = time - 100 * hour;
		
		return new TimeInfo(hour, minute);
	}

	/**
	 * Parses locale display time text with defaultTimeFormat; text that does not match gives null.
	 */
	public TimeInfo getTimeInfo(String time) {
		if(time == null)
			return null;
		
		try {
			synchronized(lock) {
				return getTimeInfo(defaultTimeFormat.parse(time));
			}
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The zero date only holds the time fields; the kk pattern prints hours 1 to 24, so hour 0
	 * comes out as 24.
	 */
	public String getTimeRaw(int hour, int minute) {
		synchronized(lock) {
			calendar.set(0, 0, 0, hour, minute);
			return android.text.format.DateFormat.format(TIME_FORMAT, calendar).toString();
		}
	}

	public String getTimeRaw(String time) {
		if(time == null)
			return null;
		
		return getTimeRaw(getTimeInfo(time));
	}

	public String getTimeRaw(TimeInfo time) {
		if(time == null)
			return null;
		
		return getTimeRaw(time.hour, time.minute);
	}

	public String getTimeStr(Date time) {
		if(time == null)
			return null;
		
		synchronized(lock) {
			return defaultTimeFormat.format(time);
	    }
	}

	/**
	 * Takes a fixed-pattern HH:mm on its own, or a date and that time separated by one space, and
	 * returns the locale display time; the date part is never parsed.
	 */
	public String getTimeStr(String time) {
		if(time == null)
			return null;
		
		String[] dateTimeArr = time.split(" ");
		
		if(dateTimeArr.length == 1) {
			synchronized(lock) {
				try {
					String[] timeArr = dateTimeArr[0].split(":");
					if(timeArr.length == 2) {
						int hour = Integer.parseInt(timeArr[0]);
						int minute = Integer.parseInt(timeArr[1]);
						
						calendar.set(0, 0, 0, hour, minute);
				        return getTimeStr(calendar.getTime());
					}
				} catch(NumberFormatException e) {
				}
			}
		} else if(dateTimeArr.length == 2) {
			synchronized(lock) {
				try {
					String[] timeArr = dateTimeArr[1].split(":");
					if(timeArr.length == 2) {
						int hour = Integer.parseInt(timeArr[0]);
						int minute = Integer.parseInt(timeArr[1]);
						
						calendar.set(0, 0, 0, hour, minute);
				        return getTimeStr(calendar.getTime());
					}
				} catch(NumberFormatException e) {
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The EEEE pattern yields the full localized day name.
	 */
	public String getWeekDay(DateInfo date) {
		if(date == null)
			return null;
		
		synchronized(lock) {
			calendar.set(date.year, date.month, date.day);
			return getWeekDay(calendar);
		}
	}

	public String getWeekDay(DateTimeInfo datetime) {
		if(datetime == null)
			return null;
		
		return getWeekDay(datetime.year, datetime.month, datetime.day);
	}

	public String getWeekDay(int year, int month, int day) {
		synchronized(lock) {
			calendar.set(year, month, day);

			return getWeekDay(calendar);
	    }
	}
	
	/**
	 * Parses locale display text with the same three formats, in the same order, as
	 * getDateInfo(String); empty text gives null without trying any format.
	 */
	public String getWeekDay(String date) {
		if(date == null || date.length() == 0)
			return null;
		
		synchronized(lock) {
			Date dateObj = null;
			
			try {
				dateObj = mediumDateFormat.parse(date);
			} catch (ParseException e) {
			}
			
			if(dateObj == null) {
				try {
					dateObj = longDateFormat.parse(date);
				} catch (ParseException e) {
				}
			}
			
			if(dateObj == null) {
				try {
					dateObj = defaultDateFormat.parse(date);
				} catch (ParseException e) {
				}
			}
			
			if(dateObj != null) {
				calendar.setTime(dateObj);
				return getWeekDay(calendar);
			}
			
			return null;
	    }
	}

	public boolean is24HourFormat() {
		synchronized(lock) {
			return is24HourFormat;
		}
	}
	
	/**
	 * Call this after the locale, time zone or 24-hour setting changes, because the formats and
	 * the calendar are captured here and not updated later.
	 */
	public void refresh() {
		synchronized(lock) {
			mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
			longDateFormat = android.text.format.DateFormat.getLongDateFormat(context);
			defaultDateFormat = android.text.format.DateFormat.getDateFormat(context);
			defaultTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
			is24HourFormat = android.text.format.DateFormat.is24HourFormat(context);
			calendar = Calendar.getInstance();
			// Lenient mode lets the string parsers pass out-of-range numbers without an exception.
			calendar.setLenient(true);
		}
	}

	/**
	 * Reads the calendar it is given without locking, so callers must hold lock when they pass the
	 * shared one.
	 */
	private String getWeekDay(Calendar calendar) {
		return android.text.format.DateFormat.format(WEEK_DAY_FORMAT, calendar).toString();
	}
	
	/**
	 * Plain date holder whose month is zero-based.
	 */
	public static class DateInfo {
		
		public final int year;
		public final int month;
		public final int day;
		
		
		public DateInfo(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}
		
	}
	
	
	
	public static class TimeInfo {
		
		public final int hour;
		public final int minute;
		
		
		public TimeInfo(int hour, int minute) {
			this.hour = hour;
			this.minute = minute;
		}
		
	}
	
	
	
	public static class DateTimeInfo {
		
		public final int year;
		public final int month;
		public final int day;
		public final int hour;
		public final int minute;
		
		
		/**
		 * A null time gives 00:00; date must not be null.
		 */
		public DateTimeInfo(DateInfo date, TimeInfo time) {
			this(date.year, date.month, date.day, time == null ? 00 : time.hour, time == null ? 00 : time.minute);
		}
		
		public DateTimeInfo(int year, int month, int day, int hour, int minute) {
			this.year = year;
			this.month = month;
			this.day = day;
			this.hour = hour;
			this.minute = minute;
		}
		
	}
	
}
