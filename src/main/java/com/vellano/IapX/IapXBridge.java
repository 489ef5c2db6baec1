/*
 * Bridges native cocos2d-x code to an in-app billing helper. Native code calls the static entry
 * points to query product prices, start a purchase or restore purchases, and results go back
 * through native callbacks posted onto the GL thread. State lives in static fields: a weak
 * reference to the activity, the billing helper built on the first product query, and the
 * inventory cached from that query. initIapXBridge must run first, because purchases and restores
 * report failure while the activity or helper is missing. A completed purchase is not reported
 * directly: its raw JSON and signature go to native VerifyGooglePlayOrder. onDestroyIapXBridge
 * disposes the helper and clears the inventory and both references.
 */
package com.vellano.IapX;

import android.app.Application;
import android.content.Intent;

import com.vellano.IapX.billing_util.IabHelper;
import com.vellano.IapX.billing_util.IabResult;
import com.vellano.IapX.billing_util.Inventory;
import com.vellano.IapX.billing_util.Purchase;
import com.vellano.IapX.billing_util.SkuDetails;
import com.obsavik.ErrorCodes;
import com.obsavik.HLLog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class IapXBridge {
	
	static String TAG="IapX";
	/**
	 * Weak, so the bridge does not keep the activity alive. The code tests the field itself for
	 * null, not the referent, to tell whether the bridge is live.
	 */
	static WeakReference<Cocos2dxActivity> s_activity = null;
    private static WeakReference<Application> s_application = null;
	/**
	 * Assigned only after setup succeeds in queryProductInformation. Purchase, restore and consume
	 * paths report failure or do nothing while it is null.
	 */
	static IabHelper s_cHelper = null;
	/**
	 * Result of the last successful product query. While it is non-null, queryProductInformation
	 * answers from it without contacting billing, so product IDs passed in later calls are not
	 * looked up.
	 */
	private static Inventory s_cInventory = null;
    /**
     * Stops queryPurchasedProducts from starting a second query while one is running. It is reset
     * in the listener and when the call throws.
     */
    private static boolean s_RestoringPurchasedProducts = false;
	
	/**
	 * Request code passed to launchPurchaseFlow. onActivityResult forwards only results that carry
	 * this code.
	 */
	static int ACTIVITY_CODE = 10001;

	/**
	 * Only the first activity is kept. Later calls are ignored until onDestroyIapXBridge sets the
	 * field back to null.
	 */
	public static void initIapXBridge(Cocos2dxActivity activity)
	{
		if (s_activity == null) {
			s_activity = new WeakReference<Cocos2dxActivity>(activity);
		}
	}
    public static void initIapXBridgeApplication(Application application) {
        if (s_application == null) {
            s_application = new WeakReference<Application>(application);
        }
    }
	/**
	 * Returns true only when a helper exists, the request code matches and the helper reports that
	 * it handled the result. False tells the caller that this result was not consumed here.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
    	if (s_cHelper != null && requestCode == ACTIVITY_CODE)
    		return s_cHelper.handleActivityResult(requestCode, resultCode, data);
    	
    	return false;
    }
	/**
	 * After this, the perform*Callback methods deliver on the calling thread. tryPurchase and
	 * restorePurchase report failure until initIapXBridge and a new product query run again.
	 */
	public static void onDestroyIapXBridge()
	{
		if (s_cHelper != null)
		{
			s_cHelper.dispose();
			s_cHelper = null;
		}
		
		s_cInventory = null;
		s_activity = null;
        s_application = null;
	}
		
	/**
	 * Product results go to native code on the cocos2d-x GL thread, or at once after
	 * onDestroyIapXBridge. Codes used: 200 with a JSON
	 * array, 201 when setup fails or no helper exists, 319 when the JSON cannot be built, and 2000
	 * on query errors.
	 */
	public static void performQueryProductInformationCallback(final long lCallback, final int nErrorCode, final String strResult)
	{
		if (s_activity == null) {
			queryProductInformationCallback(lCallback, nErrorCode, strResult);
			return;
		}
		s_activity.get().runOnGLThread(new Runnable() {
			@Override
			public void run() { queryProductInformationCallback(lCallback, nErrorCode, strResult); }
		});		
	}
	
	/**
	 * Takes one of four paths. An empty ID array answers OK with "[]" at once. A cached inventory
	 * answers from the cache. With no helper, one is created, stored only after setup succeeds,
	 * and then queried. Otherwise the existing helper is queried.
	 */
	public static void queryProductInformation(final long lCallback, final String PUBLIC_LICENSE_KEY, final String [] strProductIds)
	{		
		if (strProductIds.length == 0)
		{
			performQueryProductInformationCallback(lCallback, ErrorCodes.OK, "[]");
		}
		else if (s_cInventory != null)
		{	
			JSONArray result = getSkuDetailsAsJson();
			if(result != null ){
				HLLog.d(TAG, "already queried");
				// send result
				performQueryProductInformationCallback(lCallback, ErrorCodes.OK, result.toString());
			}else{
				HLLog.d(TAG, "no products despite already queried");
				performQueryProductInformationCallback(lCallback, ErrorCodes.FAILED_TO_GENERATE_JSON, null);
			}
		}
		else if (s_cHelper == null)
		{
			try {
				// The public key is used only here, when the helper is first built. Later calls
				// reuse the stored helper and ignore the key they pass.
				final IabHelper cHelperF = new IabHelper(s_activity.get(), PUBLIC_LICENSE_KEY);
				cHelperF.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				    public void onIabSetupFinished(IabResult result) {
				    	if (!result.isSuccess()) {
				    		// Oh noes, there was a problem.
				    		HLLog.e(TAG, "Problem setting up In-app Billing: " + result);
				    		
				    		// Failed setup leaves s_cHelper null, so the next query tries setup
				    		// again.
				    		s_cHelper = null;
				    		performQueryProductInformationCallback(lCallback, ErrorCodes.SYSTEM, null);
				    	}
				    	else{
				    		HLLog.d(TAG, "Google Play Setup Complete");
				    		
				    		// Another call may have finished setup first. Its helper is disposed
				    		// before this one replaces it, which keeps a single live helper.
				    		if (s_cHelper != null) {
				    			s_cHelper.dispose();
				    		}
				    		s_cHelper = cHelperF; 		
				    		queryProductInformationInternal(lCallback, strProductIds);
				    	}
				    }
				});
			} catch (Exception e) { 
				HLLog.e(TAG,"RequeryProductInformation Error:" + e.getMessage());	
				performQueryProductInformationCallback(lCallback, ErrorCodes.IAP_FAILED_TO_QUERY_PRODUCTS, null);
			}	
		}
		else
		{
			queryProductInformationInternal(lCallback, strProductIds);
		}
	}
	
	private static void queryProductInformationInternal(final long lCallback, final String [] strProductIds)
	{
		if (s_cHelper == null)
		{
			HLLog.e(TAG, "no helper!?");
			performQueryProductInformationCallback(lCallback, ErrorCodes.SYSTEM, null);
		}
		else
		{		
			try {
				// Arrays.asList wraps the caller's array as a fixed-size list without copying it.
				List<String> cProductList = Arrays.asList(strProductIds);
				// The true argument asks for SKU details for these IDs along with owned purchases,
				// so the inventory can provide prices.
				s_cHelper.queryInventoryAsync(true, cProductList, new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						// If the bridge was destroyed while the query ran, the result is dropped
						// and no callback is sent.
						if(s_activity != null){
							if (result.isFailure()) {
						    	HLLog.e(TAG,"Error querying for products 2:" + result.getMessage());
						    	// Clearing the cache on failure makes the next call query again
						    	// instead of answering from the cache.
						    	s_cInventory = null;
						    	performQueryProductInformationCallback(lCallback, ErrorCodes.IAP_FAILED_TO_QUERY_PRODUCTS, null);
						    } 
							else {
						    	s_cInventory = inv;
						    	JSONArray products = getSkuDetailsAsJson();
						    	if(products != null){
							    	HLLog.d(TAG,"number of products:"+s_cInventory.getAllSkuDetails().size());

									// send result
									performQueryProductInformationCallback(lCallback, ErrorCodes.OK, products.toString());
							    }else{
							    	HLLog.e(TAG,"failed to get products from sku");
							    	performQueryProductInformationCallback(lCallback, ErrorCodes.FAILED_TO_GENERATE_JSON, null);
							    }
						    	// query purchased products
						    	queryPurchasedProducts();
						    }
						}
					}
				});
			} catch (Exception e) { 
				HLLog.e(TAG, "Error querying for products:" + e.getMessage());				
				performQueryProductInformationCallback(lCallback, ErrorCodes.IAP_FAILED_TO_QUERY_PRODUCTS, null);
			}
		}
	}

    /**
     * Sends each owned purchase to OnPurchaseProduct with callback handle 0, which ties it to no
     * particular request. It returns at once while an earlier query is still running or when the
     * helper or activity is missing.
     */
    public static void queryPurchasedProducts() {
        if (s_RestoringPurchasedProducts) {
            HLLog.w("Still querying purchased products (previous request in progress)!");
            return;
        }
        if (s_cHelper != null && s_activity != null) {
            try {
                if (s_cHelper != null) {
                    s_RestoringPurchasedProducts = true;
                    s_cHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            s_RestoringPurchasedProducts = false;

                            if (result.isFailure()) {
                                HLLog.e("Error querying purchased products");
                            } else {
                                // getAllPurchases
                                List<Purchase> cPurchases = inv.getAllPurchases();

                                for (int nIndex = 0; nIndex < cPurchases.size(); nIndex++) {
                                    Purchase cPurchase = cPurchases.get(nIndex);

                                    OnPurchaseProduct(0, cPurchase);
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                s_RestoringPurchasedProducts = false;
                HLLog.e("QueryPurchasedProducts error:" + e.getMessage());
            }
        } else {
            HLLog.e("QueryPurchasedProducts Error!");
        }
    }
	
	/**
	 * Builds an array of {"id", "price"} objects from s_cInventory in the order the inventory
	 * lists them, so s_cInventory must be non-null. It returns null only when a JSONException is
	 * thrown. Example: two SKU details yield a two-element array, each element holding the SKU and
	 * its price string.
	 */
	private static JSONArray getSkuDetailsAsJson(){
		JSONArray jarray = null;
		try {
			jarray = new JSONArray();
	    	List<SkuDetails> listSkus = s_cInventory.getAllSkuDetails();
			for(int i=0; listSkus.size() > i;i++){
				JSONObject item = new JSONObject();
				SkuDetails listDetail = listSkus.get(i);
				item.put("id", listDetail.getSku());
				item.put("price", listDetail.getPrice());
				jarray.put(item);
			}
		} catch (JSONException e) {
			return null;
		}
		return jarray;
	}
    /**
     * Purchase results go to native code on the GL thread, or at once after onDestroyIapXBridge.
     * Codes used: 200 with {"sku_id": ...}, 319 when that JSON fails, 2004 for purchase or consume
     * failures, and 2005 for restore failures.
     */
    public static void performTryPurchaseCallback(final long lCallback, final int nCode, final String strJsonResult)
    {
    	if (s_activity == null) {
    		tryPurchaseCallback(lCallback, nCode, strJsonResult);
    		return;
    	}
    	s_activity.get().runOnGLThread(new Runnable() {
			@Override
			public void run() { tryPurchaseCallback(lCallback, nCode, strJsonResult); }
		});		
    }
	/**
	 * setCallCount(1) runs before any check, so native code receives it even when the purchase
	 * fails at once. The flow is launched on the UI thread. Success leads to OnPurchaseProduct,
	 * which sends the purchase to verification, and no callback is sent from here.
	 */
	public static void tryPurchase(final long lCallback, final String strProductId) {
        setCallCount(1);

        if ((s_cHelper == null) || (s_activity == null)) {
        	HLLog.d(TAG, "Try purchase failed because iabHelper or master is null!");
            performTryPurchaseCallback(lCallback, ErrorCodes.IAP_FAILED_TO_PURCHASE, null);
            return;
        }
        
		s_activity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        try
		        {
		            // Checked again because onDestroyIapXBridge may run between posting this
		            // Runnable and running it.
		            if (s_cHelper == null) {
		                performTryPurchaseCallback(lCallback, ErrorCodes.IAP_FAILED_TO_PURCHASE, null);
		            }
		            else {
			            s_cHelper.launchPurchaseFlow(s_activity.get(), strProductId, ACTIVITY_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
			                @Override
			                public void onIabPurchaseFinished(IabResult result, Purchase info) {
			                	// The purchase flow can finish after the bridge was destroyed.
			                	// Failure is reported in that case even when the purchase itself
			                	// succeeded.
			                	if (s_activity == null) {			                		
			                		performTryPurchaseCallback(lCallback, ErrorCodes.IAP_FAILED_TO_PURCHASE, null);
			                		return;
			                	}
			                	
			                    if (result.isFailure()) {
			                        HLLog.e(TAG, "Error purchasing: " + result);
			                        
			                        performTryPurchaseCallback(lCallback, ErrorCodes.IAP_FAILED_TO_PURCHASE, null);
			                    }
			                    else {
			                        HLLog.d(TAG, "PurchaseFlow complete");
			                        OnPurchaseProduct(lCallback, info);
			                    }
			                }
			            });
		            }
		        }
		        catch (Exception cException) {
		        	HLLog.e(TAG, "Try Purchase Failed:" + cException.getMessage());
		        	performTryPurchaseCallback(lCallback, ErrorCodes.IAP_FAILED_TO_PURCHASE, null);
		        }
			}
		});
	}
    
    static public native void tryPurchaseCallback(long lCallback, int nCode, String strJsonResult);
    static public native void VerifyGooglePlayOrder(final long lCallback, String strOriginalPurchaseJSON, String sSignature, String strProductId);
	static public native void queryProductInformationCallback(long lCallback, int nCode, String strResult);
    static public native void setCallCount(int result);
	
	/**
	 * Escapes each double quote in the raw purchase JSON as backslash-quote before passing it to
	 * native code. For example, {"a":1} becomes {\"a\":1}. The signature and SKU pass unchanged.
	 */
	static void OnPurchaseProduct(final long lCallback, Purchase info)
    {
    	if ((s_activity == null) ||
    		(s_cHelper == null)) {
    		performTryPurchaseCallback(lCallback, ErrorCodes.IAP_FAILED_TO_PURCHASE, null);
    		return;
    	}

		// Runs only when both the activity and the helper exist. Otherwise the lCallback handle
		// receives IAP_FAILED_TO_PURCHASE instead of verification.
		String strOriginalPurchaseJSON = info.getOriginalJson().replace("\"", "\\\"");
        VerifyGooglePlayOrder(lCallback, strOriginalPurchaseJSON, info.getSignature(), info.getSku());
    }
	
    /**
     * Queries owned purchases again and consumes each one whose SKU matches. Results are only
     * logged and nothing is reported to native code. Missing activity or helper means no work is
     * done.
     */
    private static void ConsumePurchaseOnly(final String strSkuId) {
        if ((s_activity == null) ||
        	(s_cHelper == null)) {
			return;
		}
        
		s_activity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
		        {
					if (s_cHelper != null) {
				        s_cHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
				            public void onQueryInventoryFinished(IabResult result, Inventory inv) {		
				                if (result.isFailure()) {
				                	
				                }
				                else {
				                	List<Purchase> cPurchases = inv.getAllPurchases();
				                
				                	for (int nIndex = 0; nIndex < cPurchases.size(); ++nIndex) {
										Purchase cPurchase = cPurchases.get(nIndex);
										
										// The SKU must match exactly. If several owned purchases
										// match, each starts its own consumeAsync.
										if (cPurchase.getSku().equals(strSkuId) == true) {
											//finish order
									    	s_cHelper.consumeAsync(cPurchase, new IabHelper.OnConsumeFinishedListener() {
									    		public void onConsumeFinished(Purchase purchase, IabResult result) {
									    			if (result.isSuccess()) {
									    				HLLog.d(TAG, "Order consumed!" + purchase.getOriginalJson() + " - " + purchase.getSignature() + " - " + purchase.getSku());
									    			}
									    			else {
									    				HLLog.e(TAG, "purchase consume failure!:" + result);
									    			}
									    		}
									    	});
										}
									}                
				                }
				            }
				        });
					}
		        }
		        catch (Exception cException) {
		        	HLLog.e(TAG, "ConsumePurchaseOnly Failed:" + cException.getMessage());
		        }
			}
		});
    }
    
    /**
     * Queries owned purchases again on the UI thread and consumes each one matching the SKU. Each
     * successful consume reports OK with a JSON object holding the SKU. A failed query or a failed
     * consume reports IAP_FAILED_TO_PURCHASE.
     */
    private static void ConsumePurchaseAndDeliver(final long lCallback, final String strSkuId) {
        if ((s_activity == null) ||
            (s_cHelper == null)) {
        	
        	performTryPurchaseCallback(lCallback, ErrorCodes.IAP_FAILED_TO_PURCHASE, null);
            return;
        }
        
		s_activity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
		        {			
                    if (s_cHelper == null) {
                        performTryPurchaseCallback(lCallback, ErrorCodes.IAP_FAILED_TO_RESTORE, null);
                    }
                    else {
				        s_cHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
				            public void onQueryInventoryFinished(IabResult result, Inventory inv) {		
				                if (result.isFailure()) {
				                	performTryPurchaseCallback(lCallback, ErrorCodes.IAP_FAILED_TO_PURCHASE, null);
				                }
				                else {
				                	List<Purchase> cPurchases = inv.getAllPurchases();
				                
				                	for (int nIndex = 0; nIndex < cPurchases.size(); ++nIndex) {
										Purchase cPurchase = cPurchases.get(nIndex);
										
										// Each matching purchase gets its own consume and its own
										// callback, so two matches produce two callbacks on the
										// same lCallback.
										if (cPurchase.getSku().equals(strSkuId) == true) {
											//finish order and deliver product
											s_cHelper.consumeAsync(cPurchase, new IabHelper.OnConsumeFinishedListener() {
										    	public void onConsumeFinished(Purchase purchase, IabResult result) {
										    		if (result.isSuccess()) {
										    			try{
											    			// Example: consuming SKU gem_pack produces
											    			// {"sku_id":"gem_pack"}.
											    			JSONStringer jsonResult = new JSONStringer()
												    			.object()
													    			.key("sku_id").value(purchase.getSku())				    		
												    			.endObject();				    			
											    			String strJsonResult = jsonResult.toString();
											    			HLLog.d(TAG, "result:" + strJsonResult );
											    			performTryPurchaseCallback(lCallback, ErrorCodes.OK, strJsonResult);
										    			} catch(JSONException ex){
										    				performTryPurchaseCallback(lCallback, ErrorCodes.FAILED_TO_GENERATE_JSON, null);
										    			}
										    		}
										    		else {
										    			HLLog.e(TAG, "purchase consume failure!:" + result);
										    			performTryPurchaseCallback(lCallback, ErrorCodes.IAP_FAILED_TO_PURCHASE, null);
										    		}
										    	}
											});
										}
									}       	
				                }
				            }
				        });
                    }
		        }
		        catch (Exception cException) {
		        	HLLog.e(TAG, "ConsumePurchaseAndDeliver Failed:" + cException.getMessage());
		        	// A thrown exception reports IAP_FAILED_TO_RESTORE here, while the other
		        	// failure paths of this method report IAP_FAILED_TO_PURCHASE.
		        	performTryPurchaseCallback(lCallback, ErrorCodes.IAP_FAILED_TO_RESTORE, null);
		        }
			}
		});
    }
	
	/**
	 * Calls setCallCount(1) up front, then calls it again with the number of owned purchases and
	 * sends each purchase to verification under the same lCallback. Example: three owned purchases
	 * give setCallCount(3) followed by three VerifyGooglePlayOrder calls.
	 */
	public static void restorePurchase(final long lCallback) {
        setCallCount(1);

        if ((s_cHelper == null) || (s_activity == null)) {
        	HLLog.d(TAG, "Restore purchase failed because iabHelper or master is null!");
            performTryPurchaseCallback(lCallback, ErrorCodes.IAP_FAILED_TO_RESTORE, null);
            return;
        }
        
        s_activity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        try
		        {
                    if (s_cHelper == null) {
                        performTryPurchaseCallback(lCallback, ErrorCodes.IAP_FAILED_TO_RESTORE, null);
                    }
                    else {
		                s_cHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                if (result.isFailure()) {
                                    HLLog.e("Error querying purchased products");
                                } else {
                                    // getAllPurchases
                                    List<Purchase> cPurchases = inv.getAllPurchases();
									int nPurchaseNum = cPurchases.size();
									HLLog.d("Query Purchase Num:" + nPurchaseNum);
                                    // Runs before the loop, so native code has the count before
                                    // the first OnPurchaseProduct call.
                                    setCallCount(nPurchaseNum);
                                    for (int nIndex = 0; nIndex < nPurchaseNum; ++nIndex) {
                                        Purchase cPurchase = cPurchases.get(nIndex);
                                        OnPurchaseProduct(lCallback, cPurchase);
                                    }
									// With no owned purchases nothing reaches verification, so
									// this failure is the only result the caller receives.
									if (nPurchaseNum == 0) {
										performTryPurchaseCallback(lCallback, ErrorCodes.IAP_FAILED_TO_RESTORE, null);
									}
                                }
                            }
                        });
                    }
		        }
		        catch (Exception cException) {
		        	HLLog.e(TAG, "Restore Purchase Failed:" + cException.getMessage());
		        	performTryPurchaseCallback(lCallback, ErrorCodes.IAP_FAILED_TO_RESTORE, null);
		        }
			}
		});
		
	}
}
