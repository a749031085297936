package com.velmetia.obf.model;

import com.velmetia.obf.product.ProductCode;

import java.util.Calendar;

/**
 * A licence: the product it is for, how it is held, its serial number, the period it is valid in
 * and further attributes. Licences are read from signed licence data by the licence parser.
 */
public final class License {
	/**
	 * How a licence is held.
	 */
	public enum ClientType {
		/** A licence bought for one user. */
		STANDARD,
		/** A local trial. */
		TRIAL,
		/** A time-limited evaluation. */
		EVALUATION,
		/** A licence borrowed from a licence server. */
		FLOATING,
		/** A licence file for one machine. */
		STANDALONE,
		/** A licence file for a network of machines. */
		NETWORK
	}

	private final ProductCode productCode;
	private final ClientType clientType;
	private final long serialNumber;
	private final Calendar startDate;
	private final Calendar endDate;
	private final LicenseAttributes attributes;

	public License(ProductCode productCode, ClientType clientType, long serialNumber, Calendar startDate,
			Calendar endDate, LicenseAttributes attributes) {
		this.productCode = productCode;
		this.clientType = clientType;
		this.serialNumber = serialNumber;
		this.startDate = startDate;
		this.endDate = endDate;
		this.attributes = attributes;
	}

	public ProductCode getProductCode() {
		return productCode;
	}

	public ClientType getClientType() {
		return clientType;
	}

	public long getSerialNumber() {
		return serialNumber;
	}

	/**
	 * The first moment the licence is valid.
	 */
	public Calendar getStartDate() {
		return (Calendar) startDate.clone();
	}

	/**
	 * The moment the licence expires.
	 */
	public Calendar getEndDate() {
		return (Calendar) endDate.clone();
	}

	public LicenseAttributes getAttributes() {
		return attributes;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof License)) {
			return false;
		}
		License other = (License) obj;
		return productCode == other.productCode && clientType == other.clientType && serialNumber == other.serialNumber
				&& startDate.getTimeInMillis() == other.startDate.getTimeInMillis()
				&& endDate.getTimeInMillis() == other.endDate.getTimeInMillis();
	}

	@Override
	public int hashCode() {
		return Long.valueOf(serialNumber).hashCode() ^ productCode.hashCode() ^ clientType.hashCode();
	}

	@Override
	public String toString() {
		return productCode + "/" + clientType + " #" + serialNumber;
	}
}
