package com.velmetia.licensing.trial;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

import com.velmetia.licensing.error.LicenseException;
import com.velmetia.obf.product.Product;

/**
 * Creates instances of {@link License} for all license types.
 */
public final class LicenseFactory {

    /**
     * Creates a personal license.
     *
     * @param product         product identification
     * @param seriesSequence  number of license package
     * @param sequence        number of this license in the series
     * @param validFrom       start of validity period
     * @param validUntil      end of validity period
     * @param owner           owner identification string, may be {@code null}
     * @param ignoreConcurrent stored as {@link LicenseData.LicenseDataKey#PERSONAL_IGNORECONCURRENT}
     * @see License.LicenseType#PERSONAL
     */
    public static License createPersonal(Product product, long seriesSequence, short sequence,
            Calendar validFrom, Calendar validUntil, String owner, boolean ignoreConcurrent) {
        LicenseData data = new LicenseData();
        data.set(LicenseData.LicenseDataKey.OWNER, truncateOwner(owner, 72));
        data.set(LicenseData.LicenseDataKey.PERSONAL_IGNORECONCURRENT, ignoreConcurrent);
        data.lock();

        return new License(product, License.LicenseType.PERSONAL, seriesSequence, sequence,
                toUtc(validFrom), toUtc(validUntil), data);
    }

    /**
     * Creates a floating server license.
     *
     * @param product         product identification
     * @param seriesSequence  number of license package
     * @param sequence        number of this license in the series
     * @param validFrom       start of validity period
     * @param validUntil      end of validity period
     * @param reissueCount    the reissue count of this license
     * @param owner           owner identification string, may be {@code null}
     * @param masterLock      master lock hash
     * @see License.LicenseType#FLOATING_SERVER
     */
    public static License createFloatingServer(Product product, long seriesSequence, short sequence,
            Calendar validFrom, Calendar validUntil, int reissueCount, String owner, byte[] masterLock) {
        LicenseData data = new LicenseData();
        data.set(LicenseData.LicenseDataKey.OWNER, truncateOwner(owner, 51));
        data.set(LicenseData.LicenseDataKey.SERVER_REISSUE_COUNT, reissueCount);
        data.set(LicenseData.LicenseDataKey.SERVER_MASTER_LOCK, masterLock);
        data.lock();

        return new License(product, License.LicenseType.FLOATING_SERVER, seriesSequence, sequence,
                toUtc(validFrom), toUtc(validUntil), data);
    }

    /**
     * Creates a floating client license from a server without a trial period.
     *
     * @param server          a valid server license
     * @param seriesSequence  number of license package
     * @param sequence        number of this license in the series
     * @param validFrom       start of validity period
     * @param validUntil      end of validity period
     * @param owner           owner identification string, used for personal licenses, may be {@code null}
     * @see License.LicenseType#FLOATING_CLIENT
     */
    public static License createFloatingClient(License server, long seriesSequence, short sequence,
            Calendar validFrom, Calendar validUntil, String owner) {
        return createFloatingClient(server, seriesSequence, sequence, validFrom, validUntil, null, owner);
    }

    /**
     * Creates a floating client license from a server.
     *
     * @param server          a valid server license
     * @param seriesSequence  number of license package
     * @param sequence        number of this license in the series
     * @param validFrom       start of validity period
     * @param validUntil      end of validity period
     * @param trialPeriod     optional trial period
     * @param owner           owner identification string, used for personal licenses, may be {@code null}
     * @throws LicenseException If the resulting license is already expired.
     * @see License.LicenseType#FLOATING_CLIENT
     */
    public static License createFloatingClient(License server, long seriesSequence, short sequence,
            Calendar validFrom, Calendar validUntil, DateSpan trialPeriod, String owner) throws LicenseException {
        // set product from server
        Product product = server.getProduct();

        // check VALIDFROM and VALIDUNTIL and cut this value if it falls out of the server´s time span
        if (validFrom.before(server.getValidFromLocal())) validFrom = server.getValidFromLocal();

        if (validUntil.after(server.getValidUntilLocal())) validUntil = server.getValidUntilLocal();

        LicenseData data = new LicenseData();

        // get SERVER_VALIDTHRU as the upper limit of the validity dates
        data.set(LicenseData.LicenseDataKey.SERVER_VALIDTHRU, server.getValidUntilUtc().getTimeInMillis());

        Calendar limit = applyServerLimits(server, trialPeriod, validUntil, data);
        ensureNotExpired(limit);

        // store SERVER_SERIES from server
        data.set(LicenseData.LicenseDataKey.SERVER_SERIES, server.getSeries());

        // get OWNER from server and store as SERVER_OWNER
        String serverOwner = (String) server.getLicenseData().getValue(LicenseData.LicenseDataKey.OWNER);
        data.set(LicenseData.LicenseDataKey.SERVER_OWNER, serverOwner);

        data.set(LicenseData.LicenseDataKey.OWNER, truncateOwner(owner, 54 - serverOwner.length()));
        data.lock();

        return new License(product, License.LicenseType.FLOATING_CLIENT, seriesSequence, sequence,
                toUtc(validFrom), toUtc(limit), data, false);
    }

    private static void ensureNotExpired(Calendar limit) {
        if (limit.getTimeInMillis() < System.currentTimeMillis()) throw new LicenseException("License expired");
    }

    private static Calendar applyServerLimits(License server, DateSpan trialPeriod, Calendar validUntil, LicenseData data) {
        if (trialPeriod != null) {
            // get SERVER_VALIDTHRU as the upper limit of the validity dates
            long serverValidUntil = server.getValidUntilLocal().getTimeInMillis();

            // cut VALIDUNTIL value if it is bigger than the trial period
            Calendar maxValidUntil = trialPeriod.getEnd();
            if (validUntil.after(maxValidUntil)) validUntil = maxValidUntil;

            long maxValidUntilNum = Math.min(serverValidUntil, maxValidUntil.getTimeInMillis());
            data.set(LicenseData.LicenseDataKey.SERVER_VALIDTHRU, maxValidUntilNum);
            data.set(LicenseData.LicenseDataKey.SERVER_TRIAL_PERIOD, trialPeriod.getDayCount());
        }
        return validUntil;
    }

    /**
     * Renews a floating client license without a trial period.
     *
     * @param client        a existing floating client license, must not be {@code null}
     * @param server        a valid server license, must not be {@code null}
     * @param validFrom     start of validity period
     * @param validUntil    end of validity period, the maximum end time of validity is the validity end time of the server license
     * @return a new floating client license instance
     * @see License.LicenseType#FLOATING_CLIENT
     */
    public static License renewClient(License client, License server,
            Calendar validFrom, Calendar validUntil) throws LicenseException {
        return renewClient(client, server, validFrom, validUntil, null);
    }

    /**
     * Renews a floating client license.
     *
     * @param client        a existing floating client license, must not be {@code null}
     * @param server        a valid server license, must not be {@code null}
     * @param validFrom     start of validity period
     * @param validUntil    end of validity period, the maximum end time of validity is the validity end time of the server license
     * @param trialPeriod   optional trial period
     * @return a new floating client license instance
     * @throws LicenseException If the resulting license is already expired.
     * @see License.LicenseType#FLOATING_CLIENT
     */
    public static License renewClient(License client, License server,
            Calendar validFrom, Calendar validUntil, DateSpan trialPeriod) throws LicenseException {
        if (validFrom == null) validFrom = client.getValidUntilLocal();

        if (License.LicenseType.FLOATING_CLIENT != client.getType())
            throw new IllegalArgumentException("invalid client license");

        // copy data from client
        LicenseData data = new LicenseData(client.getLicenseData());
        Long expectedSeriesValue = (Long) client.getLicenseData().getValue(LicenseData.LicenseDataKey.SERVER_SERIES);
        if (server == null) throw new NullPointerException();

        long serverSeriesValue = server.getSeries();
        if (serverSeriesValue != expectedSeriesValue)
            throw new IllegalArgumentException("invalid server license");

        // check VALIDUNTIL and cut this value if it falls out of the server´s time span 
        Calendar calServerValidUntilUTC = server.getValidUntilLocal();

        if (validUntil.after(calServerValidUntilUTC)) validUntil = calServerValidUntilUTC;

        // update SERVER_VALIDTHRU as the upper limit of the validity dates
        long newServerValidUntil = calServerValidUntilUTC.getTimeInMillis();
        data.set(LicenseData.LicenseDataKey.SERVER_VALIDTHRU, newServerValidUntil);

        Calendar limit = applyServerLimits(server, trialPeriod, validUntil, data);
        ensureNotExpired(limit);

        data.lock();

        // store data on new license
        Product product = client.getProduct();
        short sequence = (short) (client.getSequence() + 1);
        return new License(product, client.getType(), client.getSeries(), sequence,
                toUtc(validFrom), toUtc(limit), data, false);
    }


    /**
     * Creates a trial license.
     *
     * @param product       product identification
     * @param seriesSequence number of license package
     * @param sequence      number of this license in the series
     * @param validFrom     start of validity period, defaults to now
     * @param validUntil    end of validity period, defaults to one day after the start
     * @param owner         owner identification string, may be {@code null}
     * @throws IllegalArgumentException if the validity period is invalid or too long
     * @see License.LicenseType#TRIAL
     */
    public static License createTrial(Product product, long seriesSequence,
            short sequence, Calendar validFrom, Calendar validUntil, String owner) {
        if (validFrom == null) validFrom = new DateTime(System.currentTimeMillis()).toGregorianCalendar();

        if (validUntil == null) validUntil = new DateTime(validFrom).plusDays(ONE_DAY).toGregorianCalendar();

        Duration maxDuration = Duration.standardDays(DEFAULT_VALID_DAYS * 2).plus(Duration.standardHours(1));
        if (validUntil.before(validFrom)
                || new Duration(new DateTime(validFrom), new DateTime(validUntil)).isLongerThan(maxDuration))
            throw new IllegalArgumentException("Invalid validity time");

        LicenseData data = new LicenseData();
        data.set(LicenseData.LicenseDataKey.OWNER, truncateOwner(owner, 72));
        data.lock();
        return new License(product, License.LicenseType.TRIAL, seriesSequence, sequence,
                toUtc(validFrom), toUtc(validUntil), data);
    }

    public static Calendar toUtc(Calendar calendar) {
        return new DateTime(calendar).withZone(DateTimeZone.UTC).toGregorianCalendar();
    }

    private static String truncateOwner(String owner, int maxLen) {
        if (owner == null) return "";

        owner = owner.trim();
        if (owner.length() < maxLen) return owner;

        return owner.substring(0, maxLen);
    }

    /**
     * Default validity period length in days (30 days).
     */
    public final static int DEFAULT_VALID_DAYS = 30;
    public final static int ONE_DAY = 1;
}
