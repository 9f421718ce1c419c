/*
 * Stand-in for the payment platform SDK's order: the order's fields by name.
 */
package com.ck.android.app;

import java.util.HashMap;

public class ProductInfo {

    final HashMap<String, String> fields;

    public ProductInfo(HashMap<String, String> fields) {
        this.fields = new HashMap<String, String>(fields);
    }
}
