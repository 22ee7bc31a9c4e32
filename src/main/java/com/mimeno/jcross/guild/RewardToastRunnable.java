/*
 * Shows the reward toast for an ad reward, but only while the page is still open; the "%d " prefix
 * leaves a number slot before the offer title, and minLevel is passed with it.
 */
package com.mimeno.jcross.guild;

import com.mimeno.jcross.UApp;

import logging.Logger;

class RewardToastRunnable implements Runnable
{
	final AdRewardRunnable adReward;
	
	RewardToastRunnable(AdRewardRunnable adReward)
	{
		this.adReward = adReward;
	}
	
	@Override
	public void run() {
		Logger.log("runShowRewardToast");
		if (!adReward.listener.page.isClosed())
		{
			String coin = "%d " + adReward.offer.getTitle(adReward.listener.page.context, false);
			UApp.showRewardToast(adReward.listener.page.context, adReward.offer.minLevel, false, coin);
		}
	}
}
