/*
 * Stand-in for Google Play's in-app billing service (a billing service not reachable here). It sells
 * the SKUs of the catalogue a run gives it in the system property game.billing.catalogue
 * ("sku=price,sku=price", read when the service is created); with none, the store has nothing for
 * this app and answers BILLING_UNAVAILABLE. It answers unpaid: it owns no purchase, and the purchase
 * screen it hands out (PurchaseScreen) ends unpaid, unless whoever holds the service calls
 * completePurchase, which pays for the purchase asked for last. Purchases are signed with the
 * service's own RSA key (SHA1withRSA, Base64); consuming one removes it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InAppBillingService extends Service {
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_UNAVAILABLE = 4;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;

    /** SKU -> price; null when the run gave no catalogue. */
    private Map<String, String> mCatalogue;
    /** Owned purchases by token: {sku, purchase JSON, signature}. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private KeyPair mKey;
    /** The purchase screen asked for last and not yet paid: {package, sku, developer payload}. */
    private String[] mScreen;

    @Override
    public void onCreate() {
        super.onCreate();
        String catalogue = System.getProperty("game.billing.catalogue");
        if (catalogue != null) {
            mCatalogue = new LinkedHashMap<String, String>();
            for (String item : catalogue.split(",")) {
                String[] skuPrice = item.split("=", 2);
                if (skuPrice.length == 2) {
                    mCatalogue.put(skuPrice[0].trim(), skuPrice[1].trim());
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            if (mCatalogue == null) {
                return answer(BILLING_UNAVAILABLE);
            }
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (mCatalogue.containsKey(sku)) {
                    Map<String, Object> item = new LinkedHashMap<String, Object>();
                    item.put("productId", sku);
                    item.put("type", type);
                    item.put("price", mCatalogue.get(sku));
                    details.add(new JSONObject(item).toString());
                }
            }
            Bundle answer = answer(OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (mCatalogue == null) {
                return answer(BILLING_UNAVAILABLE);
            }
            if (!mCatalogue.containsKey(sku)) {
                return answer(ITEM_UNAVAILABLE);
            }
            for (String[] owned : mOwned.values()) {
                if (owned[0].equals(sku)) {
                    return answer(ITEM_ALREADY_OWNED);
                }
            }
            mScreen = new String[] {packageName, sku, developerPayload};
            Intent screen = new Intent(InAppBillingService.this, PurchaseScreen.class);
            Bundle answer = answer(OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            if (mCatalogue == null) {
                return answer(BILLING_UNAVAILABLE);
            }
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            for (String[] owned : mOwned.values()) {
                data.add(owned[1]);
                signatures.add(owned[2]);
            }
            Bundle answer = answer(OK);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
        }
    };

    /**
     * Pays for the purchase screen asked for last: the purchase becomes owned, and the result the
     * screen gives back on payment is returned, for delivery to the activity that started it.
     * Returns null when no purchase screen is waiting.
     */
    public Intent completePurchase() {
        if (mScreen == null) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        Map<String, Object> purchase = new LinkedHashMap<String, Object>();
        purchase.put("orderId", "GPA." + UUID.randomUUID());
        purchase.put("packageName", mScreen[0]);
        purchase.put("productId", mScreen[1]);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", mScreen[2]);
        purchase.put("purchaseToken", token);
        String json = new JSONObject(purchase).toString();
        String signature = sign(json);
        mOwned.put(token, new String[] {mScreen[1], json, signature});
        mScreen = null;
        return new Intent()
                .putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private String sign(String json) {
        try {
            if (mKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                mKey = generator.generateKeyPair();
            }
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mKey.getPrivate());
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign the purchase", e);
        }
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
