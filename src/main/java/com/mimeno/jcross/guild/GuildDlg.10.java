package com.mimeno.jcross.guild;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.SoundIds;
import com.mimeno.jcross.UiTools;
import com.mimeno.jcross.ViewIds;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.ObservableScrollView;

public class GuildDlg extends BaseActivity.BaseDialog implements DialogHost.DialogHostListener {
	private LinearLayout contentLayout;
	private View bottomView, contentView;
	private ImageView iconView;
	public DialogOvr dlg;
	private Guild guild;
	private DialogInterface.OnDismissListener dismissListener;
	private Runnable pendingAction;
	UiTools.Holder uiHolder;
	private ObservableScrollView scrollView2;
	
	public static class ShopPage extends GuildPage {
		GuildAdapter shopAdapter,inventoryAdapter;
		CorrectGridView shopGrid, inventoryGrid;
		private Runnable refreshRunnable = new Runnable() { @Override public void run() {
			// Callbacks can arrive after the page has closed; this guard keeps them off its views.
			if(isClosed())return;
			shopAdapter.notifyDataSetChanged();
			inventoryAdapter.notifyDataSetChanged();
			dialog.playShortSound(SoundIds.trade);
		}};
		View.OnClickListener sellClickListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isClosed())return;
				// Taps that checkFastClick refuses are dropped before any dialog opens.
				if(!dialog.checkFastClick(ShopPage.this))return;
				Object o=v.getTag();
				// Cells without a Guild.Item tag are ignored.
				if(!(o instanceof Guild.Item))return;
				Guild.Item item = (Guild.Item) o;
				BuyItemDlg.show(context,true,item,null,refreshRunnable);
			}
		};
		View.OnClickListener buyClickListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isClosed())return;
				if(!dialog.checkFastClick(ShopPage.this))return;
				Object o=v.getTag();
				if(!(o instanceof Guild.Item))return;
				Guild.Item item = (Guild.Item) o;
				
				// item 224 in the inventory opens the shop offer of item 110
				if(item.desc.id==224){
					// If item 110 is not in the shop, the tap is dropped; otherwise it opens with
					// the same true flag that the shop grid's listener passes.
					item=Guild.inst.shopItems.findItem(110);
					if(item==null)return;
					BuyItemDlg.show(context,true,item,null,refreshRunnable);
				} else
					BuyItemDlg.show(context,false,item,null,refreshRunnable);
			}
		};
		@Override
		public void prepare() {
			inflate2(LayoutRes.shopPage,5);
			guild.checkRespawnTime();
			shopGrid=(CorrectGridView) pageView.findViewById(ViewIds.shopGrid);
			shopAdapter=new GuildAdapter(context,guild.shopItems, GuildAdapter.ItemGridMode.SHOP_SELL,sellClickListener);
			shopGrid.setAdapter(shopAdapter);
			setupGrid(shopGrid,7);
			inventoryGrid=(CorrectGridView) pageView.findViewById(ViewIds.inventoryGrid);
			inventoryAdapter=new GuildAdapter(context,guild.inventory, GuildAdapter.ItemGridMode.SHOP_BUY,buyClickListener);
			inventoryGrid.setAdapter(inventoryAdapter);
			setupGrid(inventoryGrid,7);
			// Preloaded here so the trade sound can play from refreshRunnable.
			dialog.preloadShortSound(SoundIds.trade);
		}		
	}
	public static class CauldronPage extends GuildPage{
		ProgrBarCircle progressBar;
		CorrectGridView inventoryGrid;
		GuildAdapter inventoryAdapter;
		
		private Runnable refreshRunnable = new Runnable() { @Override public void run() {
			if(isClosed())return;
			updateProgress(true);
			inventoryAdapter.notifyDataSetChanged();
			
			showLootDialog();

			dialog.playShortSound(SoundIds.cauldron);
		}};
		private void showLootDialog() {
			// Loot is offered only once airshipCount reaches 7; getCauldronLoot may still return
			// null, and then nothing is shown.
			if(Guild.inst.airshipCount<7)return;
			Guild.Loot loot=guild.getCauldronLoot(true);
			if(loot==null)return;
			inventoryAdapter.notifyDataSetChanged();
			new GuildDlgLoot().show(context, GuildDlgLoot.SMODE.CAULDRON,null,loot, dismissListener);
		}
		
		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isClosed())return;
				if(!dialog.checkFastClick(CauldronPage.this))return;
				Object o=v.getTag();
				if(!(o instanceof Guild.Item))return;
				Guild.Item item = (Guild.Item) o;
				// Items with no cauldron points do nothing on tap.
				if(item.desc.cauldronPoints<=0)return;
				CauldronItemDlg dlg=new CauldronItemDlg();
				dlg.show(context, item, refreshRunnable);
			}
		};
		/**
		 * Runs when the loot dialog closes: redraws progress without animation, then the level-up
		 * check refreshes the grid again when it finishes.
		 */
		private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() { 
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(isClosed())return;
				updateProgress(false);
				inventoryAdapter.notifyDataSetChanged();
				checkShowLvlUp(context,new Runnable(){ @Override public void run() {
					inventoryAdapter.notifyDataSetChanged();
				}});	
		}};
		private void updateProgress(boolean anim){
			progressBar.setProgrText(null);
			// Progress runs on a 0..10000 scale to match setProgrMax(10000); integer division, so
			// 3 airships give 30000/7 = 4285 and 7 give exactly 10000.
			int progr=guild.airshipCount*10000/7;
			if(anim)progressBar.animateProgr(progr,550);
			else progressBar.setProgr(true,false,progr);		
		}
		
		@Override
		public void prepare() {
			inflate2(LayoutRes.cauldronPage,7);
			progressBar=(ProgrBarCircle) pageView.findViewById(ViewIds.progressCircle);
			initProgrLvl(context,progressBar,6,0xFF8073C4,0);
			progressBar.setProgrMax(10000);		
			inventoryGrid=(CorrectGridView) pageView.findViewById(ViewIds.inventoryGrid);
			inventoryAdapter=new GuildAdapter(context,guild.inventory, GuildAdapter.ItemGridMode.CAULDRON,itemClickListener);
			inventoryGrid.setAdapter(inventoryAdapter);
			setupGrid(inventoryGrid,7);		
			updateProgress(false);
			// Preloaded here so the cauldron sound can play from refreshRunnable.
			dialog.preloadShortSound(SoundIds.cauldron);

			// The loot dialog is posted so it opens after prepare() has returned, not while the
			// page is still being built.
			if(Guild.inst.airshipCount>=7){
				pageView.post(new Runnable() {
					@Override
					public void run() {
						showLootDialog();						
					}
				});
			}
		}
	}
}
