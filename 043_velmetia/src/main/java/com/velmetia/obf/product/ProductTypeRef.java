package com.velmetia.obf.product;

/**
 * A licensed product.
 */
public interface ProductTypeRef {
	String getName();
}
