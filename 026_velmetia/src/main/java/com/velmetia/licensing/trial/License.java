package com.velmetia.licensing.trial;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import com.velmetia.licensing.error.CorruptLicenseException;
import com.velmetia.licensing.error.LicenseException;
import com.velmetia.obf.product.Product;
import com.velmetia.obf.product.ProductRegistry;

/**
 * This class is the immutable representation of a license.
 * <p>
 * Instances of this class are final and cannot be subclassed.
 */
public final class License {

    public static enum LicenseType {
        /** Indicates a trial version licence. */
        TRIAL,
        /** Indicates a personal licence. */
        PERSONAL,
        /** Indicates a floating network licence for a floating server. */
        FLOATING_SERVER,
        /** Indicates a floating network licence to be used by clients. */
        FLOATING_CLIENT
    }

    License(Product product, LicenseType type, long seriesSequence, short sequence,
            Calendar validFromUtc, Calendar validUntilUtc, LicenseData data, boolean compact) {
        this(product.getNumber(), product.getVariant(), (byte) type.ordinal(),
                seriesSequence, sequence, toMinutes(validFromUtc), toMinutes(validUntilUtc),
                data.toBytes(compact ? DATA_LENGTH : 1024, compact), compact);

        this.licenseData = data;
    }

    License(Product product, LicenseType type, long seriesSequence, short sequence,
            Calendar validFromUtc, Calendar validUntilUtc, LicenseData data) {
        this(product, type, seriesSequence, sequence, validFromUtc, validUntilUtc, data, true);
    }

    private License(short product, short version, byte typeOrdinal,
            long seriesSequence, short sequence, int validFrom, int validUntil,
            byte[] data, boolean compact) {

        if (validUntil < validFrom) throw new CorruptLicenseException();
        if ((data != null) && compact && (data.length != DATA_LENGTH))
            throw new CorruptLicenseException();
        if (seriesSequence >= 0x800000000000l) throw new CorruptLicenseException();

        this.productId = product;
        this.productVersion = version;
        this.typeOrdinal = typeOrdinal;

        this.series = seriesSequence;
        this.sequence = sequence;

        this.validFromMinutes = validFrom;
        this.validUntilMinutes = validUntil;

        if (data == null) {
            this.payload = new byte[DATA_LENGTH];
        } else {
            this.payload = data;
        }
    }


    /**
     * Gets the product identification attached to this license.
     */
    public Product getProduct() {
        return ProductRegistry.getInstance().createProduct(productId, productVersion);
    }

    /**
     * Gets the type of this license.
     */
    public LicenseType getType() {
        return LicenseType.values()[typeOrdinal];
    }

    /**
     * Gets the combined series/sequence field for this license.
     *
     * @see #getSeries()
     * @see #getSequence()
     */
    public long getSeriesSequence() {
        return (series << 16) | sequence;
    }

    /**
     * Gets the series field for this license.
     *
     * @see #getSequence()
     */
    public long getSeries() {
        return series;
    }

    /**
     * Gets the sequence field for this license.
     *
     * @see #getSeries()
     */
    public short getSequence() {
        return sequence;
    }

    /**
     * Gets the start of the validity period in local time.
     */
    public Calendar getValidFromLocal() {
        return toCalendar(validFromMinutes, DateTimeZone.getDefault());
    }

    /**
     * Gets the start of the validity period in UTC.
     */
    public Calendar getValidFromUtc() {
        return toCalendar(validFromMinutes, DateTimeZone.UTC);
    }

    /**
     * Gets the end of the validity period in local time.
     */
    public Calendar getValidUntilLocal() {
        return toCalendar(validUntilMinutes, DateTimeZone.getDefault());
    }

    /**
     * Gets the end of the validity period in UTC.
     */
    public Calendar getValidUntilUtc() {
        return toCalendar(validUntilMinutes, DateTimeZone.UTC);
    }


    /**
     * Gets the binary form of this license: all license fields followed by their SHA-1 digest.
     */
    public byte[] getEncoded() {
        if (encoded == null) {
            int dataLen = Math.max(MIN_BODY_LENGTH, HEADER_LENGTH + payload.length);
            int size = dataLen + DIGEST_LENGTH;
            ByteBuffer bb = ByteBuffer.allocate(size);
            bb.putShort(productId);
            bb.putShort(productVersion);
            bb.put(typeOrdinal);
            writeSeries(bb, series, 6);
            bb.putShort(sequence);
            bb.putInt(validFromMinutes);
            bb.putInt(validUntilMinutes);
            bb.put(payload);

            try {
                bb.position(0);
                byte[] bodyData = new byte[dataLen];
                bb.get(bodyData, 0, dataLen);
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(bodyData, 0, dataLen);
                byte[] chk = md.digest();

                bb.position(dataLen);
                bb.put(chk);
            } catch (NoSuchAlgorithmException e) {
                throw new CorruptLicenseException(e);
            }
            encoded = bb.array();
        }
        return encoded;
    }

    /**
     * Gets the map of license fields. This method returns always a non-null instance of {@link LicenseData}.
     */
    public LicenseData getLicenseData() {
        if (licenseData == null) licenseData = new LicenseData(payload);
        return licenseData;
    }


    /**
     * Parses the given byte array into a {@link License} instance.
     *
     * @throws CorruptLicenseException on integrity error
     */
    public static License parse(byte[] encoded) {
        return parseData(encoded, true);
    }

    public static License parseData(byte[] encoded, boolean compact) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(encoded);
        short product = byteBuffer.getShort();
        short version = byteBuffer.getShort();
        byte typeOrdinal = byteBuffer.get();
        long rawSeries = readSeries(byteBuffer, 6);
        short sequence = byteBuffer.getShort();
        int validFrom = byteBuffer.getInt();
        int validUntil = byteBuffer.getInt();

        byte[] data = new byte[Math.max(DATA_LENGTH, encoded.length - HEADER_LENGTH - DIGEST_LENGTH)];
        byteBuffer.get(data);

        byteBuffer.rewind();
        int dataLen = Math.max(MIN_BODY_LENGTH, encoded.length - DIGEST_LENGTH);

        byte[] bodyData = new byte[dataLen];
        byteBuffer.get(bodyData);

        byte[] chk = new byte[DIGEST_LENGTH];
        byteBuffer.get(chk);

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(bodyData, 0, dataLen);
            byte[] xchk = md.digest();
            for (int i = 0; i < DIGEST_LENGTH; i++)
                if (chk[i] != xchk[i]) throw new CorruptLicenseException();
        } catch (NoSuchAlgorithmException e) {
            throw new LicenseException(e);
        }

        return new License(product, version, typeOrdinal, rawSeries, sequence,
                validFrom, validUntil, data, compact);
    }

    private static Calendar toCalendar(int minutes, DateTimeZone timeZone) {
        long millis = EPOCH + (minutes - Integer.MIN_VALUE * 1L) * 1000 * 60;
        return new DateTime(millis, DateTimeZone.UTC).withZone(timeZone).toGregorianCalendar();
    }

    private static int toMinutes(Calendar value) {
        long diffMillis = new DateTime(value).withZone(DateTimeZone.UTC).getMillis() - EPOCH;
        return (int) (diffMillis / 1000 / 60 + Integer.MIN_VALUE);
    }

    private static long readSeries(ByteBuffer src, int bytes) {
        byte[] data = new byte[8];
        src.get(data, 8 - bytes, bytes);
        return ByteBuffer.wrap(data).getLong();
    }

    private static void writeSeries(ByteBuffer dst, long value, int bytes) {
        byte[] data = ByteBuffer.allocate(8).putLong(value).array();
        dst.put(data, 8 - bytes, bytes);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + productId;
        result = prime * result + productVersion;
        result = prime * result + typeOrdinal;
        result = prime * result + (int) (series ^ (series >>> 32));
        result = prime * result + sequence;
        result = prime * result + validFromMinutes;
        result = prime * result + validUntilMinutes;
        result = prime * result + Arrays.hashCode(payload);
        return result;
    }

    /**
     * Compares this object to the specified object. The result is {@code true} if and only if the argument is not
     * {@code null} and is a {@code License} objects that has identical contents.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        License other = (License) obj;
        if (productId != other.productId) return false;
        if (productVersion != other.productVersion) return false;
        if (typeOrdinal != other.typeOrdinal) return false;
        if (series != other.series) return false;
        if (sequence != other.sequence) return false;
        if (validFromMinutes != other.validFromMinutes) return false;
        if (validUntilMinutes != other.validUntilMinutes) return false;
        if (!Arrays.equals(payload, other.payload)) return false;
        return true;
    }

    // compact data structure
    private final short productId;
    private final short productVersion;
    private final byte typeOrdinal;
    private final long series;
    private final short sequence;
    private final int validFromMinutes;
    private final int validUntilMinutes;
    private final byte[] payload;

    // raw data set
    private LicenseData licenseData;

    // cached binary form including digest
    private byte[] encoded;

    /**
     * Length of the license data in the compact data structure.
     */
    public static final int DATA_LENGTH = 76;

    /**
     * Fixed SHA-1 digest length in byte. A digest is appended to the data structure to
     * ensure integrity.
     */
    public static final int DIGEST_LENGTH = 20;

    /**
     * 117 bytes long - the maximum plain length of an RSA-only encrypted license.
     */
    public static final int MAX_PLAIN_LENGTH = 117;


    // set epoch to 22 December 2008, 12:00 UTC
    private static final long EPOCH = new DateTime(2008, 12, 22, 12, 0, 0, 0, DateTimeZone.UTC).getMillis();

    private static final int HEADER_LENGTH = 21;

    /**
     * Minimum length of the digested body: maximum plain length minus digest.
     */
    private static final int MIN_BODY_LENGTH = MAX_PLAIN_LENGTH - DIGEST_LENGTH;
}
