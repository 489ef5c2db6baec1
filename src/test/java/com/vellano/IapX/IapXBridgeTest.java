/*
 * Tests the in-app billing bridge under Robolectric against a billing service that is bound
 * through the shadow application, with the store's catalogue supplied as a system property. Each
 * test calls the bridge's static entry points, drains the looper, and compares the exact ordered
 * list of native callbacks in NativeGame.calls, status codes included. A purchase starts an
 * intent-sender request and returns through AppActivity's onActivityResult. The helpers build on
 * each other: binding the store, then a first product query, then a completed purchase.
 */
package com.vellano.IapX;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseScreen;

import java.util.Arrays;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppTestBase;
import org.cocos2dx.cpp.game.NativeGame;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class IapXBridgeTest extends AppTestBase {
    /**
     * System property key for the catalogue as comma-separated id=price entries; it is set before
     * each test and cleared after.
     */
    private static final String CATALOGUE = "game.billing.catalogue";
    /**
     * Passed as the key argument to every product query; the tests never check its value.
     */
    private static final String KEY = "MIIBIjANBgkq";
    private static final String GEM = "{\"id\":\"gem\",\"price\":\"0.99 USD\"}";
    private static final String COIN = "{\"id\":\"coin\",\"price\":\"1.99 USD\"}";

    @Before
    public void catalogue() {
        // The restoring flag is static on the bridge, so it is reset to stop a value left by an
        // earlier test from carrying over.
        ReflectionHelpers.setStaticField(IapXBridge.class, "s_RestoringPurchasedProducts", false);
        // Two products are on sale in each test; queryProductInformation_storeFailsTheQuery_2000
        // clears this to make the store fail.
        System.setProperty(CATALOGUE, "gem=0.99 USD, coin=1.99 USD");
    }

    @After
    public void noCatalogue() {
        // Cleared after each test so the property does not leak into other test classes running in
        // the same JVM.
        System.clearProperty(CATALOGUE);
    }

    /** Starts the billing service stand-in and lets the app's bind reach it. */
    private InAppBillingService store() {
        InAppBillingService service = Robolectric.setupService(InAppBillingService.class);
        // Registers the service's binder for exactly this action and package, so only a matching
        // bind connects; without store() the bind finds nothing, as the 201 test relies on.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(service, InAppBillingService.class), service.onBind(bind));
        return service;
    }

    /** Sets billing up through the first product query, then forgets the callbacks so far. */
    private InAppBillingService setUpStore() {
        InAppBillingService service = store();
        // The first query binds and fills the bridge's product cache, which the second-call test
        // shows later queries answer from; its callback is then discarded.
        IapXBridge.queryProductInformation(1, KEY, new String[] {"gem", "coin"});
        idle();
        NativeGame.calls.clear();
        return service;
    }

    /** Delivers a result to AppActivity for the request the purchase flow started. */
    private void deliver(int resultCode, Intent data) {
        // Uses the request code of the intent sender last started, so the result reaches the
        // purchase flow's own request.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
        idle();
    }

    /** Buys sku through tryPurchase with the test paying, and returns the purchase screen's result. */
    private Intent buy(InAppBillingService service, String sku) {
        IapXBridge.tryPurchase(50, sku);
        idle();
        // completePurchase supplies the paid result data; the buy's callbacks are cleared, so
        // callers see the purchase only through the returned intent.
        Intent paid = service.completePurchase();
        deliver(Activity.RESULT_OK, paid);
        NativeGame.calls.clear();
        return paid;
    }

    private static String verify(long callback, Intent paid, String sku) {
        // Example: purchase data {"id":"x"} appears as {\"id\":\"x\"} in the expected string,
        // followed by the signature and the sku.
        return "VerifyGooglePlayOrder(" + callback + ", " + paid.getStringExtra("INAPP_PURCHASE_DATA").replace("\"", "\\\"")
                + ", " + paid.getStringExtra("INAPP_DATA_SIGNATURE") + ", " + sku + ")";
    }

    private static void assertCalls(String... calls) {
        // Compared as lists, so both the number of callbacks and their order must match.
        assertEquals(Arrays.asList(calls), NativeGame.calls);
    }

    @Test
    public void queryProductInformation_noIds_answersEmptyArrayWithoutBilling() {
        // With no ids the answer is 200 and [] even though no store was bound.
        IapXBridge.queryProductInformation(1, KEY, new String[0]);
        idle();
        assertCalls("queryProductInformationCallback(1, 200, [])");
    }

    @Test
    public void queryProductInformation_answersIdAndPriceOfEachProductTheStoreSells() {
        store();
        // "unsold" is absent from the catalogue and left out; the products that remain come back
        // in catalogue order, gem then coin.
        IapXBridge.queryProductInformation(2, KEY, new String[] {"gem", "coin", "unsold"});
        idle();
        assertCalls("queryProductInformationCallback(2, 200, [" + GEM + "," + COIN + "])");
    }

    @Test
    public void queryProductInformation_secondCall_answersCachedProductsWhateverTheIds() {
        setUpStore();
        // Only coin is asked for, yet the cached answer from setUpStore lists both products.
        IapXBridge.queryProductInformation(3, KEY, new String[] {"coin"});
        idle();
        assertCalls("queryProductInformationCallback(3, 200, [" + GEM + "," + COIN + "])");
    }

    @Test
    public void queryProductInformation_noBillingServiceAnswers_201() {
        // No store() here, so the bind reaches nothing and the answer is 201 with null.
        IapXBridge.queryProductInformation(4, KEY, new String[] {"gem"});
        idle();
        assertCalls("queryProductInformationCallback(4, 201, null)");
    }

    @Test
    public void queryProductInformation_storeFailsTheQuery_2000() {
        // The catalogue is cleared before binding, so the store fails the query with 2000.
        System.clearProperty(CATALOGUE);
        store();
        IapXBridge.queryProductInformation(5, KEY, new String[] {"gem"});
        idle();
        assertCalls("queryProductInformationCallback(5, 2000, null)");
    }

    @Test
    public void tryPurchase_purchaseScreenEndsUnpaid_2004() {
        setUpStore();
        IapXBridge.tryPurchase(6, "gem");
        idle();
        // The purchase screen is really launched, and its own result code and intent are delivered
        // unchanged; the test expects 2004 after setCallCount(1).
        Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(PurchaseScreen.class, screen).setup().get();
        deliver(shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        assertCalls("setCallCount(1)", "tryPurchaseCallback(6, 2004, null)");
    }

    @Test
    public void tryPurchase_paid_sendsEscapedPurchaseJsonSignatureAndSkuToVerification() {
        InAppBillingService service = setUpStore();
        IapXBridge.tryPurchase(7, "gem");
        idle();
        Intent paid = service.completePurchase();
        // An OK result with purchase data leads to a verification callback rather than a
        // tryPurchaseCallback.
        deliver(Activity.RESULT_OK, paid);
        assertCalls("setCallCount(1)", verify(7, paid, "gem"));
    }

    @Test
    public void consumePurchaseAndDeliver_consumesTheSkuAndAnswersItsId() {
        InAppBillingService service = setUpStore();
        buy(service, "gem");
        // Invoked through reflection by name with a long callback id and a sku.
        ReflectionHelpers.callStaticMethod(IapXBridge.class, "ConsumePurchaseAndDeliver",
                ReflectionHelpers.ClassParameter.from(long.class, 8L), ReflectionHelpers.ClassParameter.from(String.class, "gem"));
        idle();
        // The restore after consuming finds nothing owned and yields the same three calls as
        // restorePurchase_noneOwned; the second setCallCount carries the owned count.
        IapXBridge.restorePurchase(9);
        idle();
        assertCalls("tryPurchaseCallback(8, 200, {\"sku_id\":\"gem\"})",
                "setCallCount(1)", "setCallCount(0)", "tryPurchaseCallback(9, 2005, null)");
    }

    @Test
    public void consumePurchaseOnly_consumesOnlyTheSkuAndAnswersNothing() {
        InAppBillingService service = setUpStore();
        buy(service, "gem");
        Intent coin = buy(service, "coin");
        // Consuming gem leaves coin owned: the owned count is 1, only coin is verified, and no
        // callback answers the consume itself.
        ReflectionHelpers.callStaticMethod(IapXBridge.class, "ConsumePurchaseOnly", ReflectionHelpers.ClassParameter.from(String.class, "gem"));
        idle();
        IapXBridge.restorePurchase(10);
        idle();
        assertCalls("setCallCount(1)", "setCallCount(1)", verify(10, coin, "coin"));
    }

    @Test
    public void restorePurchase_noneOwned_2005() {
        setUpStore();
        IapXBridge.restorePurchase(11);
        idle();
        assertCalls("setCallCount(1)", "setCallCount(0)", "tryPurchaseCallback(11, 2005, null)");
    }

    @Test
    public void restorePurchase_verifiesEachOwnedPurchaseAfterCountingThem() {
        InAppBillingService service = setUpStore();
        Intent gem = buy(service, "gem");
        Intent coin = buy(service, "coin");
        IapXBridge.restorePurchase(12);
        idle();
        // The owned count of 2 comes first, then one verification per owned purchase in purchase
        // order, all under callback 12.
        assertCalls("setCallCount(1)", "setCallCount(2)", verify(12, gem, "gem"), verify(12, coin, "coin"));
    }

    @Test
    public void queryPurchasedProducts_verifiesOwnedPurchasesWithCallback0() {
        InAppBillingService service = setUpStore();
        Intent gem = buy(service, "gem");
        // Unlike restorePurchase this sends no count calls, and verifications carry callback 0.
        IapXBridge.queryPurchasedProducts();
        idle();
        assertCalls(verify(0, gem, "gem"));
    }

    @Test
    public void tryPurchaseAndRestorePurchase_afterOnDestroyIapXBridge_answer2004And2005() {
        setUpStore();
        // After teardown both requests fail at once, each preceded by setCallCount(1), in call
        // order even though the looper drains only once.
        IapXBridge.onDestroyIapXBridge();
        IapXBridge.tryPurchase(14, "gem");
        IapXBridge.restorePurchase(15);
        idle();
        assertCalls("setCallCount(1)", "tryPurchaseCallback(14, 2004, null)", "setCallCount(1)", "tryPurchaseCallback(15, 2005, null)");
    }

    @Test
    public void onDestroyIapXBridge_nextActivitySetsBillingUpAndQueriesAfresh() {
        setUpStore();
        // Destroying the activity tears billing down; the new AppActivity sets it up again against
        // the still-registered service, and its startup callbacks are cleared.
        app.pause().stop().destroy();
        app = Robolectric.buildActivity(AppActivity.class).setup();
        activity = app.get();
        idle();
        NativeGame.calls.clear();
        // The query runs afresh rather than from the earlier cache, so only coin comes back.
        IapXBridge.queryProductInformation(13, KEY, new String[] {"coin"});
        idle();
        assertCalls("queryProductInformationCallback(13, 200, [" + COIN + "])");
    }
}
