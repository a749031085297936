/*
 * Builds products for the numbers it supports; the registry checks supports before calling create.
 */
package com.velmetia.obf.product;

public interface ProductFactory {
    
    public boolean supports(final short productNumber);
    
    public Product create(final short productNumber, final short variant);
    
}
