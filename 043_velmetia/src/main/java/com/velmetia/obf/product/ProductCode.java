package com.velmetia.obf.product;

/**
 * The products a licence is issued for. Their names come from the product registry.
 */
public enum ProductCode implements ProductTypeRef {
	DEFAULT, PRODUCT_1, PRODUCT_2, PRODUCT_3, PRODUCT_4, PRODUCT_5, PRODUCT_6, PRODUCT_7, PRODUCT_8, PRODUCT_9, INTERNAL,
	CUSTOM;

	public String getName() {
		return ProductRegistry.getInstance().createProduct((short) ordinal(), (short) 0).getName();
	}

	/**
	 * The product code with the given number, or null.
	 */
	public static ProductCode fromNumber(int number) {
		ProductCode[] values = values();
		return number >= 0 && number < values.length ? values[number] : null;
	}
}
