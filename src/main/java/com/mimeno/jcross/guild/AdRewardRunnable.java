/*
 * Grants the reward once a rewarded ad completes: adds the offer's item at its minLevel to the
 * guild inventory, counts the ad, and saves. If the bourse page is still open, it refreshes the
 * item list and shows the reward toast now, or leaves it for the dialog to run when the activity
 * is not in the foreground. Finally it logs an event keyed by descId.
 */
package com.mimeno.jcross.guild;

import android.os.SystemClock;

import com.mimeno.jcross.UApp;

import logging.Logger;

class AdRewardRunnable implements Runnable {
	final BoursePageClickListener listener;
	final Guild.Offer offer;
	AdRewardRunnable(BoursePageClickListener listener, Guild.Offer offer)
	{
		this.listener = listener; 
		this.offer = offer;
	}
	@Override
	public void run() {
		Logger.log("cb called");
		Guild.Inventory I = Guild.inst.inventory;
		final int targetId = offer.descId;
		I.addItem(targetId, offer.minLevel);
		Guild.inst.adRewardCount++;
		
		Guild.inst.nonExpAction(false);
			
		Guild.inst.save();
		
		// Two clocks are stored: elapsedRealtime counts from boot and ignores wall-clock changes,
		// while currentTimeMillis is wall-clock time.
		UApp.instance.setPrefLong("GUILD_MONETIZE_TIME", 
				SystemClock.elapsedRealtime());
		UApp.instance.setPrefLong("GUILD_REWARD_TIME", 
				System.currentTimeMillis());

		if (!listener.page.isClosed())
		{
			listener.page.refreshItems(false, true, true, true);
			listener.page.itemAdapter.notifyDataSetChanged();
			if (listener.page.dialog != null && listener.page.dialog.dlg != null)
			{
				Runnable runnable = new RewardToastRunnable(this);
					
				if (listener.page.context.isForeground())
					runnable.run();
				else
				{
					// shown later by the dialog
					listener.page.dialog.hideAction = runnable;
				}
			}				
		}
		UApp.instance.logEvent("reward_ad_guild_"+offer.descId);
	}
}
