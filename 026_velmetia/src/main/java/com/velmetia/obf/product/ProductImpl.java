/*
 * Plain immutable Product whose display name is built from its number and variant.
 */
package com.velmetia.obf.product;

public class ProductImpl implements Product {
	
	private final short productNumber;
	private final short variant;

	public ProductImpl(final short productNumber, final short variant) {
		this.productNumber = productNumber;
		this.variant = variant;
	}

	@Override
	public String getName() {
		// A zero variant is omitted, so number 12 with variant 0 gives "product #12" and with
		// variant 3 gives "product #12/3".
		return variant == 0 ? ("product #" + productNumber) : ("product #" + productNumber + "/" + variant);
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public short getVariant() {
		return variant;
	}
	
	@Override
	public short getNumber() {
		return productNumber;
	}

}
