/*
 * Handles taps on bourse offers, reading the offer from the tapped view's tag. Taps on a closed
 * page, or within one second of the last accepted tap, are dropped. Ad offers start a rewarded ad
 * with AdRewardRunnable as its reward callback, purchase offers start billing for the product id
 * in extraText, and any other offer opens the buy dialog.
 */
package com.mimeno.jcross.guild;

import android.view.View;

import com.mimeno.jcross.UApp;
import com.mimeno.util.Util;

class BoursePageClickListener implements View.OnClickListener {
	final GuildDlg.BoursePage page;
	BoursePageClickListener(GuildDlg.BoursePage page) {
		this.page = page;
	}
	@Override
	public void onClick(View v) {
		if (page.isClosed())
			return;
		if (page.lastRefresh+1000L > System.currentTimeMillis())
			return;			
		page.lastRefresh = System.currentTimeMillis();
		
		Object tag = v.getTag();
		if (!(tag instanceof Guild.Offer))
			return;		
		final Guild.Offer offer = (Guild.Offer)tag;		

		if (offer.extraValue == 257) // rewarded ad offer
		{
			if (!page.isAffordable(offer))
				return;
				
	    	String slotId = offer.extraText;
	    	if (slotId == null)
	    		slotId = "1=01665230";

			UApp.instance.showRewardedAd(slotId, page.context, false, true, null, new AdRewardRunnable(this, offer), null);
			return;
		}
		else if (offer.extraValue == 258) // purchase offer
		{
			if (page.pendingItemNames == null)
				return;
			// pendingItemIds and pendingItemNames are read at the same index; a missing id or an
			// empty name ends the tap.
			int index = page.pendingItemIds.indexOf(offer.extraText);
			if (index == -1 || Util.isEmpty(page.pendingItemNames[index]))
				return;
			if (!page.isAffordable(offer))
				return;
			
			UApp.instance.billing.purchase(page.context, offer.extraText);
			return;
		}
			
		GuildDlg.BuyItemDlg.show(page.context, true, null, offer, page.refreshTask);
	}
}
