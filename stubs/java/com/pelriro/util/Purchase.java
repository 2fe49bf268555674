package com.pelriro.util;

/**
 * Part of the billing stand-in (see IabHelper): one product bought.
 */
public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
