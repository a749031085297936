/*
 * Turns a product number and variant into a Product by asking the registered factories in
 * registration order. The first factory whose supports accepts the number creates the product. One
 * shared instance is created lazily under synchronization and starts with DefaultProducts.Factory,
 * so that factory wins over later registrations for any number it supports.
 */
package com.velmetia.obf.product;

import java.util.LinkedList;
import java.util.List;

public class ProductRegistry {
    
    private static ProductRegistry instance;
    
    private final List<ProductFactory> factories = new LinkedList<ProductFactory>();
    
    private ProductRegistry() {
        super();
        register(new DefaultProducts.Factory());
    }
    
    public void register(final ProductFactory factory) {
        factories.add(factory);
    }
    
    public Product createProduct(final short productNumber, final short variant) {
        for (final ProductFactory f : factories) {
            if (f.supports(productNumber)) {
                return f.create(productNumber, variant);
            }
        }
        // With no matching factory, the result is a generic product that is still usable, for
        // example "product #7/1".
        return new ProductImpl(productNumber, variant);
    }

    public static synchronized ProductRegistry getInstance() {
        if (instance == null) {
            instance = new ProductRegistry();
        }
        return instance;
    }
    
}
