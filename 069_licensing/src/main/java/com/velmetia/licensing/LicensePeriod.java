/*
 * Models a license period as a start date plus an end that is either stored (ofRange) or computed
 * as start plus a day count (ofDays). Dates are cloned on the way in and out, so callers can't
 * change a period through their own Date objects. The static getters accept a null period and
 * return null or 0 instead of throwing. equals and hashCode compare start and end, so a range and
 * a day-count period with the same endpoints are equal.
 */
package com.velmetia.licensing;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.DurationFieldType;

/**
 * Defines a license period.
 */
public abstract class LicensePeriod implements Cloneable {
    private final Date startDate;

    /**
     * Creates a period from start to end date.
     */
    public static LicensePeriod ofRange(Date startDate, Date endDate) {
        return new DateRangePeriod(startDate, endDate);
    }

    /**
     * Creates a period starting from {@code from} date plus {@code days}.
     */
    public static LicensePeriod ofDays(Date from, int days) {
        return new DaysPeriod(from, days);
    }

    /**
     * Returns {@code period} start date or null. No exception is thrown.
     */
    public static Date getStart(LicensePeriod period) {
        // Goes through copyStart, so the caller gets a clone rather than the stored Date.
        return period == null ? null : period.copyStart();
    }

    /**
     * Returns {@code period} end date or null. No exception is thrown.
     */
    public static Date getEnd(LicensePeriod period) {
        return  period == null ? null : period.getEndDate();
    }

    /**
     * Returns {@code period} start date in millis or 0 (zero). No exception is thrown.
     */
    public static long getStartMillis(LicensePeriod period) {
        final Date start = getStart(period);
        // A null period yields 0, the same value as a start at the epoch, so the result alone
        // can't tell the two apart.
        return start == null ? 0 : start.getTime();
    }

    /**
     * Returns {@code period} end date in millis or 0 (zero). No exception is thrown.
     */
    public static long getEndMillis(LicensePeriod period) {
        final Date end = getEnd(period);
        return end == null ? 0 : end.getTime();
    }

    private LicensePeriod(Date startDate) {
        // Cloning needs a non-null date, so a null start throws NullPointerException here.
        this.startDate = (Date) startDate.clone();
    }

    public final Date copyStart() {
        return (Date) startDate.clone();
    }

    public abstract int getDays();
    public abstract Date getEndDate();

    public final LicensePeriod copy() {
        try {
            // Object.clone copies the concrete subclass field by field; the catch only turns the
            // checked exception into an unchecked one.
            return (LicensePeriod) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((startDate == null) ? 0 : startDate.hashCode());
        // The end comes from getEndDate, so a DaysPeriod contributes its computed end, matching
        // what equals compares.
        Date endDate = getEndDate();
        result = prime * result + ((endDate == null) ? 0 : endDate.hashCode());
        return result;
    }


    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof LicensePeriod))
            return false;
        LicensePeriod other = (LicensePeriod) obj;
        if (startDate == null) {
            if (other.startDate != null) {
                return false;
            }
        } else if (!startDate.equals(other.startDate)) {
            return false;
        }
        Date end = getEndDate();
        if (startDate == null) {
            if (other.getEndDate() != null) {
                return false;
            }
        } else if (!end.equals(other.getEndDate())) {
            return false;
        }
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    private static final class DateRangePeriod extends LicensePeriod {
        private final Date endDate;

        private DateRangePeriod(Date startDate, Date endDate) {
            super(startDate);
            this.endDate = (Date) endDate.clone();
        }

        @Override
        public int getDays() {
            // Joda counts whole days, so a start at 10:00 and an end at 09:00 two calendar days
            // later gives 1; an end before the start gives a negative count.
            Days d = Days.daysBetween(new DateTime(copyStart()), new DateTime(getEndDate()));
            return d.getDays();
        }

        @Override
        public Date getEndDate() {
            return (Date) endDate.clone();
        }
    }

    private static final class DaysPeriod extends LicensePeriod {
        private final int days;

        private DaysPeriod(Date startDate, int days) {
            super(startDate);
            this.days = days;
        }

        @Override
        public int getDays() {
            return days;
        }

        @Override
        public Date getEndDate() {
            DateTime endDate = new DateTime(copyStart());
            // Adds calendar days in the DateTime's default zone, so the clock time stays the same
            // across a daylight-saving change; a start plus 30 ends at the same local time thirty
            // days later.
            endDate = endDate.withFieldAdded(DurationFieldType.days(), days);
            return endDate.toDate();
        }
    }
}
