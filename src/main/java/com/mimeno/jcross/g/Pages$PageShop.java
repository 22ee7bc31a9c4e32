package com.mimeno.jcross.g;

import com.mimeno.jcross.R;
import com.mimeno.views.CorrectGridView;

import unnamed.BasePage;
import unnamed.GuildListAdapter;
import unnamed.GuildScreen;
import unnamed.ShopClickListener;
import unnamed.SwitchRunnable;

/**
 * Shop page with a shop grid above the inventory grid.
 */
public class Pages$PageShop extends BasePage
{
	//Logic fields:
	public GuildListAdapter inventoryAdapter;
	//ViewHolder fields:
	public CorrectGridView shopGrid;
	public CorrectGridView gridInventory;
	//ClickListeners:
	public final SwitchRunnable buyListener = new SwitchRunnable(28, this);
	public final ShopClickListener shopListener = new ShopClickListener(this, 0);
	public final ShopClickListener inventoryListener = new ShopClickListener(this, 1);
	
	@Override
	public final void onCreate()
	{
		setContent(R.layout.guild_page_shop, 5);
		// board.update() runs before the adapters are built on board.shopItems and
		// board.inventory.
		board.update();
		shopGrid = root.findViewById(R.id.gridShop);
		shopAdapter = new GuildListAdapter(activity, board.shopItems,
				5, shopListener);
		shopGrid.setAdapter(shopAdapter);
		GuildScreen.setupInventoryGrid(shopGrid, 7, true, true);
		
		gridInventory = root.findViewById(R.id.gridInventory);
		inventoryAdapter = new GuildListAdapter(activity, board.inventory,
				6, inventoryListener);
		gridInventory.setAdapter(inventoryAdapter);
		GuildScreen.setupInventoryGrid(gridInventory, 7, true, true);
		screen.playSound(R.raw.coins2, false);
	}
	public GuildListAdapter shopAdapter;
}
