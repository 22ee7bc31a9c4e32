/*
 * Buys one SKU named in the launching intent and reports the outcome through the activity result.
 * The result is OK on success, CANCELED when the SKU is missing or the flow ends with response
 * -1005, and FIRST_USER once an error dialog is dismissed. A signed-store key extra marks the item
 * as consumable: an owned or newly bought purchase is consumed asynchronously, and its amount is
 * credited under that key before finishing. Without the key, an owned purchase counts as success
 * at once.
 */
package com.mimeno.jcross;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.mimeno.util.Logger;
import com.mimeno.util.Util;
import com.mimeno.util.iap.IabHelper;

public class PurchaseItemActivity extends BaseActivity
{
	private IabHelper billingHelper;
	
	/**
	 * A null signedKey means a non-consumable item, which onPurchased finishes without consuming.
	 */
	private String sku, signedKey;
	private int amount;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        preCreate();
        if (shouldAbortCreate())
			return;

        this.setupContent(R.layout.activity_purchase, true, false, true);
        

        sku = getIntent().getStringExtra("com.mimeno.jcross.SKU");
        // A missing SKU cancels before billing setup, so billingHelper stays null and onDestroy
        // has nothing to dispose.
        if (Util.isEmpty(sku))
        {
        	setResult(RESULT_CANCELED);
        	finish();
        	return;
        }
        
        // Set for consumable items: their amount is credited under this key
        signedKey = getIntent().getStringExtra("com.mimeno.jcross.CONSUM_SIGNED_STORE_KEY");
        // The amount defaults to 0 when the extra is absent, so a consumable without it credits 0.
        amount = getIntent().getIntExtra("com.mimeno.jcross.CONSUM_SIGNED_STORE_AMOUNT", 0);
        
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

			// An owned purchase of this SKU skips the flow and goes to onPurchased, so a
			// consumable bought earlier but never consumed is consumed and credited now.
			IabHelper.Purchase pp = inventory.getPurchase(sku);
			boolean pexist = pp != null;
			
			if (!verifyPurchase(pp))
				pexist = false;
			
			if (pexist)
			{
				Logger.log("purchase state: " + pp.getPurchaseState());
			}
			
			Logger.log("pexist: " + pexist);
			if (pexist)
			{
				onPurchased(pp);
				return;
			}


			Logger.log("launching purchase flow");

			String payload = "v=1;id=" + UApp.getInstallId();
			try
			{
				billingHelper.launchPurchaseFlow(PurchaseItemActivity.this,
					sku, 10002, purchaseListener, payload);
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
				// Already bought: a consumable item can only be consumed with its purchase
				if ((purchase == null) && (signedKey != null))
				{
					showError("Error purchasing: " + result + "\n\nTry to restart your device");
					
					return;
				}
	
				// For a non-consumable item a null purchase is fine here, because onPurchased
				// finishes with success before it looks at the purchase.
				onPurchased(purchase);
				return;
			}
			
			if (result.isFailure())
			{
				if (result.getResponse() == -1005)
				{
					// Unlike other failures, response -1005 returns CANCELED with no dialog and no
					// error event.
					setResult(RESULT_CANCELED);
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
			
			// A purchase for any other SKU than the requested one is reported as an error, and
			// nothing is consumed.
			if (!purchase.getSku().equals(sku))
			{
				showError("Unknown purchasing.");
				return;
			}


			Logger.log("Purchase successful.");
			onPurchased(purchase);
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

		if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	/**
	 * Logs the error event and shows the message. Dismissing it always sets RESULT_FIRST_USER and
	 * finishes, so callers can tell errors apart from a cancel.
	 */
	void showError(String info)
	{
		UApp.AppState.logEvent("buy_item_error_or_cancel");
		Logger.log("Showing alert dialog: " + info);
		
		UDialog.createMessageDialog(this, info).setOnDismissListener(new DialogInterface.OnDismissListener()
			{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				setResult(RESULT_FIRST_USER);
				finish();
			}
		});
	}

	
	private void onPurchased(IabHelper.Purchase purchase)
	{
		if (signedKey == null)
		{
			finishWithSuccess();
			return;
		}

		// After onDestroy nothing is consumed, credited or finished.
		if (billingHelper == null)
			return;

		// A consumable needs its purchase object to be consumed; without one, the flow ends in an
		// error.
		if (purchase == null)
		{
			showError("Invalid params");
			return;
		}
		
		
		// Crediting, the success toast and RESULT_OK all wait for the consume callback, so the
		// activity stays open while the store call runs.
		billingHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener()
			{
			@Override
			public void onConsumeFinished(IabHelper.Purchase purchase, IabHelper.IabResult result)
			{
				UApp.AppState.addSignedValue(signedKey, amount, true);
				Logger.log("consumed: " + sku);
				
				finishWithSuccess();
			}
		});
	}


	/**
	 * Shows the thanks toast, logs the SKU as a success, sets RESULT_OK and closes; both success
	 * paths in onPurchased end here.
	 */
	private void finishWithSuccess()
	{
		UApp.showToast(PurchaseItemActivity.this, getResources().getString(R.string.thanks_purchase), false);
		UApp.AppState.logAction("buy_item", sku + " success");
		setResult(RESULT_OK);
		finish();
	}
	
	
	boolean verifyPurchase(IabHelper.Purchase purchase)
	{
		// The developer payload is not checked; every purchase is accepted.
		return true;
	}
}
