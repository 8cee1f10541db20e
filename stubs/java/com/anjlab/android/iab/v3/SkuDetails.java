// Stand-in for the in-app billing library: a product's listing in the store.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public String priceText;
}
