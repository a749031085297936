/*
 * Describes a calendar span by its start and either an explicit end or a day count. Spans are
 * built only through between and ofDays, because the constructor is private. Calendars are cloned
 * on entry and on every read, so callers cannot alter a span's state. equals and hashCode compare
 * start and end, so the two kinds of span are equal when their start and end calendars are equal.
 * The static helpers accept null spans.
 */
package com.velmetia.licensing.trial;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.Days;

public abstract class DateSpan implements Cloneable {

	public static DateSpan between(Calendar start, Calendar end) {
		return new DateRangeSpan(start, end);
	}

	public static DateSpan ofDays(Calendar start, int dayCount) {
		return new DayCountSpan(start, dayCount);
	}

	/**
	 * Null-tolerant accessors: a null span gives a null calendar here and 0 from startMillis and
	 * endMillis, so 0 also stands for no span.
	 */
	public static Calendar startOf(DateSpan dateSpan) {
		return dateSpan == null ? null : dateSpan.getStart();
	}

	public static Calendar endOf(DateSpan dateSpan) {
		return dateSpan == null ? null : dateSpan.getEnd();
	}

	public static long startMillis(DateSpan dateSpan) {
		Calendar c = startOf(dateSpan);
		return c == null ? 0 : c.getTimeInMillis();
	}

	public static long endMillis(DateSpan dateSpan) {
		Calendar c = endOf(dateSpan);
		return c == null ? 0 : c.getTimeInMillis();
	}

	private final Calendar start;

	private DateSpan(Calendar start) {
		this.start = (Calendar) start.clone();
	}

	public final Calendar getStart() {
		return  (Calendar) start.clone();
	}

	public abstract int getDayCount();

	public abstract Calendar getEnd();

	/**
	 * Shallow Object.clone: the copy shares the original's Calendar objects, which neither span
	 * exposes because getStart and getEnd return clones.
	 */
	public final DateSpan copy() {
		try {
			return (DateSpan) super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((start == null) ? 0 : start.hashCode());
		Calendar calendar = getEnd();
		result = prime * result + ((calendar == null) ? 0 : calendar.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof DateSpan)) {
			return false;
		}
		DateSpan other = (DateSpan) obj;
		if (start == null) {
			if (other.start != null) {
				return false;
			}
		}
		else if (!start.equals(other.start)) {
			return false;
		}
		Calendar calendar = getEnd();
		if (start == null) {
			if (other.getEnd() != null) {
				return false;
			}
		}
		else if (!calendar.equals(other.getEnd())) {
			return false;
		}
		return true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	private static final class DateRangeSpan extends DateSpan {

		private final Calendar end;

		private DateRangeSpan(Calendar start, Calendar end) {
			super(start);
			this.end = (Calendar) end.clone();
		}

		@Override
		public int getDayCount() {
			// Joda counts the whole days from start to end, so an end before the start gives a
			// negative count.
			return Days.daysBetween(new DateTime(getStart()), new DateTime(getEnd())).getDays();
		}

		@Override
		public Calendar getEnd() {
			return (Calendar) end.clone();
		}
	}

	private static final class DayCountSpan extends DateSpan {

		private final int days;

		private DayCountSpan(Calendar start, int days) {
			super(start);
			this.days = days;
		}

		@Override
		public int getDayCount() {
			return days;
		}

		@Override
		public Calendar getEnd() {
			// Adds the days to a fresh clone of start and rolls into the next month or year as
			// needed: day 30 of a 31-day month plus 3 gives day 2 of the next month.
			Calendar calendar = getStart();
			calendar.add(Calendar.DAY_OF_MONTH, days);
			return calendar;
		}
	}
}
