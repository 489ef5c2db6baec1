package com.vellano.IapX.billing_util;

import java.util.ArrayList;
import java.util.List;

/** What one inventory query found: product details and owned purchases, in the service's order. */
public class Inventory {
    private final List<SkuDetails> mSkuDetails = new ArrayList<SkuDetails>();
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    public List<SkuDetails> getAllSkuDetails() { return new ArrayList<SkuDetails>(mSkuDetails); }
    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchases); }

    void addSkuDetails(SkuDetails details) { mSkuDetails.add(details); }
    void addPurchase(Purchase purchase) { mPurchases.add(purchase); }
}
