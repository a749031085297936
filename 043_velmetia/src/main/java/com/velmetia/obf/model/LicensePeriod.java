package com.velmetia.obf.model;

import java.util.Calendar;

/**
 * The period a licence or trial is valid in.
 */
public final class LicensePeriod {
	private final Calendar startDate;
	private final Calendar endDate;

	private LicensePeriod(Calendar startDate, Calendar endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public static LicensePeriod of(Calendar startDate, Calendar endDate) {
		return new LicensePeriod((Calendar) startDate.clone(), (Calendar) endDate.clone());
	}

	/**
	 * The period of the given days from the start.
	 */
	public static LicensePeriod withDuration(Calendar startDate, int days) {
		Calendar end = (Calendar) startDate.clone();
		end.add(Calendar.DATE, days);
		return new LicensePeriod((Calendar) startDate.clone(), end);
	}

	/**
	 * The end of the period, or null for no period.
	 */
	public static Calendar toCalendar(LicensePeriod period) {
		return period == null ? null : period.getEndDate();
	}

	public Calendar getStartDate() {
		return (Calendar) startDate.clone();
	}

	public Calendar getEndDate() {
		return (Calendar) endDate.clone();
	}
}
