/*
 * Describes a product by display name, number and variant number.
 */
package com.velmetia.obf.product;

public interface Product {
    
    public String getName();
    
    public short getNumber();
    
    public short getVariant();
    
}
