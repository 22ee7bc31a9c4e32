/*
 * Runs the purchase or restore of the "vip" upgrade, and offers a static helper that fetches
 * prices for a set of SKUs. The activity sets up billing, then queries owned items. It unlocks VIP
 * at once when a "vip" purchase is present, or else launches the purchase flow; in restore mode it
 * reports failure and closes instead. ProductQuery answers from a shared static price cache when
 * every SKU is cached. Otherwise it opens its own helper, fills prices, consumes any owned
 * products it was given, credits their amounts and then disposes the helper.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.mimeno.util.Logger;
import com.mimeno.util.Util;
import com.mimeno.util.iap.IabHelper;

import java.util.Arrays;
import java.util.HashMap;

public class PurchaseActivity extends BaseActivity
{
	/**
	 * Created in onCreate and set to null in onDestroy; every billing callback treats null as a
	 * sign that the activity is gone and stops.
	 */
	private IabHelper billingHelper;
	
	/**
	 * Both come from intent extras. restoreMode closes instead of buying when no purchase exists,
	 * and suppressDialog makes showError finish without a dialog.
	 */
	private boolean restoreMode = false, suppressDialog = false;

	/**
	 * A consumable SKU, plus the key and amount credited once an owned purchase of it is consumed.
	 */
	static class Product
	{
		String sku, signedKey;
		int amount;
		
		Product(String sku, String signedKey, int amount)
		{
			this.sku = sku;
			this.signedKey = signedKey;
			this.amount = amount;
		}
	}
	
	private static class ProductQuery
	{
		// Prices already received, by SKU
		private static HashMap<String, String> cache = new HashMap<String, String>();
		
		/**
		 * results runs parallel to skus: results[i] holds the price for skus[i], or null if
		 * neither the cache nor the store supplied one.
		 */
		private String[] skus, results;
		Product[] products;
		private IabHelper helper;
		private Callback callback;

		
		ProductQuery(final String[] skus, Product[] products, Callback cb)
		{
			this.skus = skus;
			results = new String[skus.length];
			this.products = products;
			
			// allcached stays true only if every SKU has a non-empty cached price; for skus {a, b}
			// with only a cached it becomes false, and the store is queried for both.
			boolean allcached = true;
			for (int i = 0; i < skus.length; i++)
			{
				String sku = skus[i];
				String cached = cache.get(sku);
				if (!Util.isEmpty(cached))
				{
					results[i] = cached;
				}
				else
					allcached = false;
			}
			
			// Here the callback runs before the constructor returns, no helper is created, and the
			// given products are not consumed.
			if (allcached)
			{
				cb.onResult(results, false);
				return;
			}
			
			// The callback is stored only on the asynchronous path, because notifyResult is
			// reached only from there.
			this.callback = cb;
			helper = new IabHelper(UApp.AppState, UApp.AppState.getBillingKey());
	    	helper.startSetup(false, new IabHelper.OnIabSetupFinishedListener()
	    		{
				@Override
				public void onIabSetupFinished(IabHelper.IabResult result)
				{
					// notifyResult sets helper to null after disposing it, so a setup callback
					// that arrives after that reports failure.
					if (helper == null)
					{
						notifyResult(false, false);
						return;
					}

			    	if (!result.isSuccess())
			    	{
			    		notifyResult(false, false);
						return;
					}

					try
					{
						helper.querySkusAsync(true, Arrays.asList(skus), new IabHelper.QueryInventoryFinishedListener()
						{
							@Override
							public void onQueryInventoryFinished(IabHelper.IabResult result,
									IabHelper.Inventory inventory)
							{
								if (helper == null)
								{
									notifyResult(false, false);
									return;
								}

								if (result.isFailure())
								{
									notifyResult(false, false);
									return;
								}
								
								// Store prices overwrite cached values and refresh the cache; a
								// SKU with no details or an empty price keeps its cached value or
								// null.
								for (int i = 0; i < skus.length; i++)
								{
									String sku = skus[i];
									IabHelper.SkuDetails detail = inventory.getSkuDetails(sku);
									if (detail == null)
										continue;

									String price = detail.getPrice();
									if (TextUtils.isEmpty(price))
										continue;
									
									cache.put(sku, price);
									results[i] = price;
								}
								
								boolean changed = false;
								
								// Consume owned consumable products and credit their amounts
								if (products != null)
								{
									// A product's amount is credited only when consume returns
									// without an IabException, so an owned product is never
									// credited without being consumed.
									for (Product p : products)
									{
										IabHelper.Purchase pp = inventory.getPurchase(p.sku);
										if (pp == null)
											continue;
										try
										{
											helper.consume(pp);
											UApp.AppState.addSignedValue(p.signedKey, p.amount, true);
											
											changed = true;
											Logger.log("consumed: " + p.sku);
										}
										catch (IabHelper.IabException e)
										{
											// not consumed, so nothing is credited
										}
									}
								}
								
								notifyResult(true, changed);
							}
						});
					}
					catch (IllegalStateException e)
					{
						UApp.AppState.reportException(e, false);
						notifyResult(false, false);
			        }
				}
	    	});
		}
		
		
		/**
		 * success is not passed to the callback, which sees only the prices and whether anything
		 * was credited. The helper is disposed after the callback, so each query uses it once.
		 */
		private void notifyResult(boolean success, boolean changed)
		{
			callback.onResult(results, changed);
			
			if (helper != null)
			{
				helper.dispose();
				helper = null;
			}
		}
	}
	
	
    /**
     * Results arrive only through the callback, which may run before this method returns when
     * every price is cached.
     */
    public static void queryProducts(String[] skus, Product[] products, PurchaseActivity.Callback callback)
    {
		new ProductQuery(skus, products, callback);
    }
    
    
    /**
     * prices is ordered like the skus array given to queryProducts; consumed tells whether any
     * product amount was credited.
     */
    public interface Callback
    {
    	void onResult(String[] prices, boolean consumed);
    }
	

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// An existing VIP closes the screen before any billing setup, so billingHelper stays null.
		if (UApp.AppState.isVip())
		{
	    	finish();
	    	return;
		}

        preCreate();
        if (shouldAbortCreate())
			return;

        this.setupContent(R.layout.activity_purchase, true, false, true);
        

        restoreMode = getIntent().getBooleanExtra("com.mimeno.jcross.restore", false);
        suppressDialog = getIntent().getBooleanExtra("com.mimeno.jcross.suppress_dlg", false);
        
        // The inventory is queried only after setup succeeds; a setup failure ends in showError.
        billingHelper = new IabHelper(this, UApp.AppState.getBillingKey());
        billingHelper.startSetup(false, new IabHelper.OnIabSetupFinishedListener()
        	{
			@Override
			public void onIabSetupFinished(IabHelper.IabResult result)
			{
				if (billingHelper == null)
					return;

		    	if (!result.isSuccess())
		    	{
		    		showError("Problem setting up in-app billing: " + result);
					return;
				}


				Logger.log("Setup successful. Querying purchases");
				
				try
				{
					billingHelper.queryInventoryAsync(false, queryListener);
				}
				catch (IllegalStateException e)
				{
					UApp.AppState.reportException(e, false);
					showError("Please retry in a few seconds.");
		        }
			}
        });
    }


	/**
	 * Initialized with the instance, before onCreate, so the setup callback can pass it along.
	 */
	IabHelper.QueryInventoryFinishedListener queryListener = new IabHelper.QueryInventoryFinishedListener()
		{
		@Override
		public void onQueryInventoryFinished(IabHelper.IabResult result, IabHelper.Inventory inventory)
		{
			if (billingHelper == null)
				return;

			if (result.isFailure())
			{
				showError("Failed to query purchases: " + result);
				return;
			}

			Logger.log("Query purchases was successful.");				

			IabHelper.Purchase vip = inventory.getPurchase("vip");
			// verifyPurchase returns true for any argument, including null, so pexist ends up
			// equal to vip != null.
			boolean pexist = vip != null;
			if (!verifyPurchase(vip))
				pexist = false;
			
			if (pexist)
			{
				Logger.log("purchase state: " + vip.getPurchaseState());
			}
			
			Logger.log("VIP: " + pexist);
			if (pexist)
			{
				onPurchaseFinished(true);
				return;
			}

			
			// Restore mode never starts a purchase: with no "vip" purchase it shows the restore
			// failure toast and closes.
			if (restoreMode)
			{
				UApp.showToastRes(PurchaseActivity.this, R.string.restore_fail, false);
				finish();
				return;
			}


			Logger.log("launching purchase flow");

			// The developer payload carries a version tag and the install id.
			String payload = "v=1;id=" + UApp.getInstallId();
			try
			{
				// Results of this flow come back through onActivityResult, which hands them to the
				// helper.
				billingHelper.launchPurchaseFlow(PurchaseActivity.this, "vip",
					10002, purchaseListener, payload);
			}
			catch (IllegalStateException e)
			{
				UApp.AppState.reportException(e, false);
				showError("Please retry in a few seconds.");
	        }
	    }
	};

	
	IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener()
		{
		@Override
		public void onIabPurchaseFinished(IabHelper.IabResult result, IabHelper.Purchase purchase)
		{
			Logger.log("Purchase finished: " + result + ", purchase: " + purchase);

			if (billingHelper == null)
				return;
			
			
			Logger.log("iabfp: " + result.getResponse()+ " / " + result.getMessage());
			if (result.getResponse() == 7)
			{
				// Already bought: treat it as a restored purchase
				onPurchaseFinished(true);
				return;
			}
			
			if (result.isFailure())
			{
				// Response -1005 closes the screen with no dialog and no error event; any other
				// failure goes through showError.
				if (result.getResponse() == -1005)
				{
					finish();
				}
				else
				{
					showError("Error purchasing: " + result);
				}
				return;
			}

			if (!verifyPurchase(purchase))
			{
				showError("Error purchasing. Authenticity verification failed.");
				return;
			}
			
			// Only the "vip" SKU unlocks anything here; any other SKU is reported as an error.
			if (!purchase.getSku().equals("vip"))
			{
				showError("Unknown purchasing.");
				return;
			}


			Logger.log("Purchase successful.");
			// false picks the thanks message instead of the restored one.
			onPurchaseFinished(false);
		}
	};
	
	

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	if (billingHelper != null)
    	{
    		billingHelper.dispose();
    		billingHelper = null;
    	}
    }
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.log("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		if (billingHelper == null)
			return;

		// The helper gets the result first; only results it does not handle reach the base class.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	/**
	 * Every path ends by finishing the activity: at once when suppressDialog is set (with no event
	 * logged), or else after the message dialog is dismissed.
	 */
	void showError(String info)
	{
		if (suppressDialog)
		{
			finish();
			return;
		}
		
		UApp.AppState.logEvent("buy_vip_error_or_cancel");
		
		Logger.log("Showing alert dialog: " + info);
		
		UDialog.createMessageDialog(this, info).setOnDismissListener(new DialogInterface.OnDismissListener()
			{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				finish();
			}
		});
	}


	/**
	 * Unlocks VIP, shows a restored or thanks toast, then starts the package's launch activity
	 * with FLAG_ACTIVITY_CLEAR_TOP. If that activity is already in the task, this clears the
	 * activities above it.
	 */
	private void onPurchaseFinished(boolean restored)
	{
		UApp.AppState.logEvent("buy_vip_success");

		UApp.AppState.unlockVip();
		UApp.showToast(PurchaseActivity.this, getResources().getString(restored ? R.string.vip_restored : R.string.thanks_purchase), false);
		
		
		// Restart the app from its launch activity
		Context context = getBaseContext();
        PackageManager packageManager = context.getPackageManager();  
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);		
	}

	
	boolean verifyPurchase(IabHelper.Purchase purchase)
	{
		// The developer payload is not checked; every purchase is accepted.
		return true;
	}

}
