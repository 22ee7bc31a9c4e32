package com.mimeno.jcross.guild;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.ColorRes;
import com.mimeno.jcross.DimenRes;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.SoundIds;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.ViewIds;
import com.mimeno.util.Spanut;
import com.mimeno.views.ObservableScrollView;

public class GuildDlg extends BaseActivity.BaseDialog implements DialogHost.Listener {
	private View headerView;
	private HorizontalScrollView tabsScroll;
	private String titleString;
	private TextView titleView;
	private GuildAdapter mainAdapter;
	private GuildAdapter sideAdapter;
	private GuildAdapter extraAdapter;
	public float density;
	public DialogOvr dlg;
	private ViewGroup buildingContainer;
	private ViewGroup bottomContainer;
	GuildMapView mapView;
	private Guild guild;
	private DialogInterface.OnDismissListener dismissListener;
	private Runnable pendingTask;
	private Runnable deferredTask;
	RelativeLayout rootLayout, rootLayout2;
	private ObservableScrollView scrollView;

	private int selectedIndex = -1;

	private View.OnClickListener fastClickListener =  new View.OnClickListener() {

	    @Override
	    public void onClick(View view) {
	        // Clicks are ignored while busy or when they come too quickly after the previous one.
	        if (!busy && checkFastClick(GuildDlg.this)) {
	        	toggleMapMode(true);
	        }
	    }
	};

	static abstract class BuildingCallback {
		
		public abstract void apply(Guild.Building b, int value, boolean fromDlg);
	}
	
	public static class ProdItemDlgBase {
		BaseActivity activity;
		GuildDlg guildDlg;
		View anchorView;
		
		final View.OnClickListener itemClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Object tag = view.getTag();
				// Views without an item description tag show no tip.
				if (!(tag instanceof Guild.ITM_DESC)) {
					return;
				}
				
				Guild.ITM_DESC desc = (Guild.ITM_DESC) tag;

				showItemTip(activity, null, view, anchorView, true, desc, false, false, false);
			}
		};
	}
    
    public static class CraftByHandsDlg extends ProdItemDlgBase {
		Guild.ITM_DESC desc;
		Guild.BuildRequirement r;
		TextView[] resourceViews;
		ToolbarItem img01;
		TextView costView;
		boolean lacksResources;
		int craftCount;
		boolean fromBuilding;
		boolean special;
	    Runnable onComplete;
		int maxCount;
	    boolean limited1;
	    
		private void updateResourceTexts() {
			// The coin cost applies only to hand crafting and scales with the count, e.g.
			// baseValue 15 at 3 units costs 45.
			if (fromBuilding == false && !special) {
				GuildDlg.setCountLabel(costView, r.baseValue * craftCount);
			}

			int i = 0;
			for (Guild.RRES rres : r.resourceCosts) {
				TextView tv = resourceViews[i];
				// A short resource shows held/needed for one unit instead of the total, so the
				// player sees the gap.
				if (lacksResources && Guild.inst.inventory.getItemCount(rres.itemId) / rres.getAmount() < 1) {
					tv.setText(String.valueOf(Guild.inst.inventory.getItemCount(rres.itemId)) + " / " + rres.getAmount());
					tv.setTextColor(activity.getResources().getColor(ColorRes.warningText));
				}
				else {
					//otherwise update amount in case it changed
					tv.setText(String.valueOf(rres.getAmount() * craftCount));
				}

				i++;
			}
		}
		
		public void show(final BaseActivity act, final GuildDlg parentDlg, 
				final Guild.BuildRequirement recipe, final boolean fromBuildingB, final boolean specialB, 
				final BuildingCallback callback, final Guild.Building building, final Runnable onCOMP) {
			activity = act;
			guildDlg = parentDlg;
			r = recipe;
			fromBuilding = fromBuildingB;
			special = specialB;
			onComplete = onCOMP;
			
			desc = Guild.itmDescMap.get(recipe.baseBits);
			
			// from a building, only items with the extra flag can be made by hand
			if (fromBuilding && (desc.descExtra == null || !desc.descExtra.useAltTitle)) {
				return;
			}
			
			// Buildings and special work make at most one unit per dialog; hand crafting starts
			// from the recipe's category as its upper bound.
			maxCount = fromBuilding || special ? 1 : r.category;
			// Clamp to what every resource can pay for, e.g. 7 held of a cost of 3 allows 2 units,
			// so the lowest ratio across the resources wins.
			for (Guild.RRES rres : r.resourceCosts) {
				int raw = Guild.inst.inventory.getItemCount(rres.itemId);
				int maxPossible = raw / rres.getAmount();
				if (maxCount > maxPossible) {
					maxCount = maxPossible;}
			}
			
			// When one resource cannot cover even a single unit, updateResourceTexts shows "held /
			// needed" in warning color for each resource that runs short.
			lacksResources = maxCount < 1;
			
			if (fromBuilding == false && special == false) {
				int needed = Guild.inst.getNeededCount(desc);
				// A needed count of zero or less marks the limit as reached. The min below then
				// leaves maxCount at or under zero, so crafting is disabled.
				if (needed <= 0) {
					limited1 = true;
				}
				
				maxCount = Math.min(maxCount, needed);
			}
			
			boolean canCraft = maxCount > 0;
			
			// The count is 1-based, while the seek bar progress is 0-based. Progress p means p + 1
			// units.
			craftCount = 1;
			
			final Dialog dialog = new Dialog(activity);
			DialogUtil.setupDialog(dialog, true);
			LayoutInflater li = (LayoutInflater) activity.getSystemService(
				      Context.LAYOUT_INFLATER_SERVICE);
			
			this.anchorView = li.inflate(LayoutRes.craftDialog, null);
			UApp.prepareView(anchorView, false);
			BaseActivity.enableSoundFxReqByPref(anchorView);
			
			TextView name = (TextView) anchorView.findViewById(ViewIds.itemName);
			TextView descView = (TextView) anchorView.findViewById(ViewIds.itemDesc);
			img01 = (ToolbarItem) anchorView.findViewById(ViewIds.itemIcon);
			costView = (TextView) anchorView.findViewById(ViewIds.costText);
			
			if (fromBuilding) {
				Resources resources = activity.getResources();
			    int h = (int) resources.getDimension(DimenRes.largeIconSize);
			    ViewGroup.LayoutParams layoutParams = img01.getLayoutParams();
		        layoutParams.height = h;
		        layoutParams.width = h;
		        
		        img01.setColorFilter(Guild.tintFilter);
			}
			
			// descExtra cannot be null here when fromBuilding, because the early return above has
			// already filtered that case.
			boolean locked = fromBuilding && desc.descExtra.isLocked();
	
			// A minimum capacity of 0 means no guild-section requirement. The section index is
			// only read when the requirement applies.
			boolean groupLvlLocked = r.minCapacity > 0 && Guild.inst.sections[r.minGuildLvl].curLevel < r.minCapacity;
			if (special) {
		    	name.setVisibility(View.GONE);
		    	
				TextView inLabelInMarket = (TextView) anchorView.findViewById(ViewIds.headerLabel);
		    	inLabelInMarket.setText(StringIds.freeWorkTitle);
		    	inLabelInMarket.setVisibility(View.VISIBLE);
		    	
		    	SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
		    	// 25 density-independent units converted to pixels for the bonus icon.
		    	int w1 = (int) (guildDlg.density * 25.0F);
		    	Spanut.appendImage(activity, spannableBuilder, DrawableRes.bonusIcon, w1, 0);
		    	
		    	spannableBuilder.append(" +2000");

		    	descView.setText(spannableBuilder);
			} 
			else if (locked) {
				name.setText("???");
				descView.setVisibility(View.GONE);
			}
			else {
				name.setText(desc.getName(activity, true));
				SpannableStringBuilder ssb = desc.getDescStr(activity, fromBuilding == false, fromBuilding, false);
				if (ssb == null || ssb.length() == 0) {
					descView.setVisibility(View.GONE);
				}
				else {
					descView.setText(ssb);
				}
			}
			
			img01.setImageResource(desc.icoId);
			img01.setClickable(false);
			
			if (locked || groupLvlLocked) {
				// An item lock hides the name as "???" without showing a requirement. Only the
				// section-level lock explains what is needed.
				if (locked == false) {
					TextView req = (TextView) anchorView.findViewById(ViewIds.requirements);
					req.setText(activity.getString(StringIds.req) + UApp.separator(true) + activity.getString(Guild.inst.sections[r.minGuildLvl].titleRes) + " " + Guild.getLvlShortStr(activity, r.minCapacity));
					req.setVisibility(View.VISIBLE);
				}
				costView.setVisibility(View.GONE);
				anchorView.findViewById(ViewIds.amountRow).setVisibility(View.GONE);
			}
			else {
				if (fromBuilding || special) {
					TextView req = (TextView) anchorView.findViewById(ViewIds.requirements);
					
					SpannableStringBuilder ssb = new SpannableStringBuilder();
							Spanut.appendStyled(ssb, activity.getString(StringIds.req) + UApp.separator(true));
							if (fromBuilding) {
								// A nonzero rangeMin names the building that must reach level
								// rangeMax. Below that level the line is shown in warning color
								// and crafting is blocked.
								if (r.rangeMin != 0) {
									ssb.append("\n");
									Guild.Building bb = Guild.inst.getBuilding(r.rangeMin);
									
									String rangeStr = bb.hasDependencyMet() == false ? bb.getLevelName(activity, false)
										+ " "
												+ Guild.getLvlShortStr(activity, r.rangeMax) : "???";
									
									if (bb.builtLvl < r.rangeMax) {
										Spanut.appendColored(activity, ssb, rangeStr, ColorRes.warningText);
										canCraft = false;
									}
									else {
										ssb.append(rangeStr);
									}
								}
							}
							
					req.setText(ssb);
					
					((ViewGroup.MarginLayoutParams) req.getLayoutParams())
	                 .bottomMargin = 0;
				 req.requestLayout();
					
					req.setVisibility(View.VISIBLE);
				}
				
				TextView limitLabel = (TextView) anchorView.findViewById(ViewIds.limitText);
				SeekBar seekBar = (SeekBar) anchorView.findViewById(ViewIds.amountBar);
				
				if (fromBuilding || special) {
					costView.setVisibility(View.GONE);
					seekBar.setVisibility(View.GONE);
					limitLabel.setVisibility(View.GONE);
				}
				else {
					limitLabel.setVisibility(limited1 ? View.VISIBLE : View.GONE);
					if (limited1) {
						limitLabel.setText(StringIds.limitReached);
						costView.setTextColor(activity.getResources().getColor(ColorRes.warningText));
					}
					
					// Progress 0..maxCount-1 maps to 1..maxCount units, e.g. maxCount 5 gives max
					// 4. With nothing craftable the bar is pinned at 0.
					seekBar.setMax(canCraft ? maxCount - 1 : 0);
					seekBar.setEnabled(canCraft && maxCount > 1);
					seekBar.setProgress(craftCount - 1);
					seekBar.setThumb(activity.getResources().getDrawable(desc.icoId));
				}
			
			LinearLayout resourceLayout = (LinearLayout) anchorView.findViewById(ViewIds.resourcesLayout);
			if (fromBuilding) {
				resourceLayout.setOrientation(LinearLayout.VERTICAL);
			}
			
			int i = 0;
			// Indices here match the iteration order in updateResourceTexts, which reads
			// resourceViews[i] for the i-th cost.
			resourceViews = new TextView[r.resourceCosts.length];
		
			for (Guild.RRES rres : r.resourceCosts) {
				TextView added = addCostLabel(li, parentDlg.density, resourceLayout, i, rres.itemId, -1, false,fromBuilding);
				resourceViews[i] = added;
				added.setTag(Guild.itmDescMap.get(rres.itemId));
				added.setOnClickListener(itemClickListener);
				i++;
			}
			
			// Fill the labels once after they exist. Later refreshes come from the seek bar.
			updateResourceTexts();
			
			// The slider listener is attached only when the player can hand-craft. Otherwise the
			// bar stays at its initial state.
			if (canCraft && fromBuilding == false && !special) {
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Clamp in case progress reaches past maxCount. Texts are refreshed only
						// when the count actually changes.
						int amount1 = progress + 1;
						if (amount1 > maxCount) {amount1 = maxCount;}
						
						if (craftCount != amount1) {
							craftCount = amount1;
							updateResourceTexts();
						}
					}
				});
			}
			
			TextView ok = (TextView) anchorView.findViewById(ViewIds.okButton);
			if (special) {
				ok.setText(StringIds.doWork);
			}
			
			if (canCraft) {
				// Preload so the sound is ready when the click succeeds.
				final int soundId = fromBuilding || special ? SoundIds.workSound : SoundIds.craftSound;
				guildDlg.preloadShortSound(soundId);

				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog closes before the action runs, whatever the outcome.
						dialog.dismiss();
						
						boolean res = false;
						if (special) {
							Guild.DonateOutput res1 = new Guild.DonateOutput();
				    		res = Guild.inst.runFreeWork(r, res1);
				    		if (res) {
				    			guildDlg.mapView.dirty = true;
				    			guildDlg.mapView.invalidate();
				    			
				    			// The building callback only sees free work that produced a
				    			// positive value, and it is marked as coming from the dialog.
				    			if (res1.value > 0  && callback != null && building != null) {
				    				callback.apply(building, res1.value, true);
					    			}
						    }
				    		}
				    	else {
				    		res = fromBuilding ? Guild.inst.build(r, activity) :
					Guild.inst.craft(r, craftCount);
				    	}
						
						// The completion hook and the sound fire only when the action reported
						// success.
						if (res) {
				    		  if (onComplete != null) {
				    			  onComplete.run();
				    		  }
				    		  
				    		  guildDlg.playShortSound(soundId);
				    	  }
					}
				});
			}
			else {
				ok.setEnabled(false);
			}
			
			anchorView.findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			}
			
			// Paired with onDialogDismissed in the dismiss listener, which runs for both OK and
			// Cancel.
			UApp.instance.onDialogShown(activity);
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					UApp.instance.onDialogDismissed();
				}
			});
			
			dialog.setContentView(anchorView);
			dialog.show();
		}
	}
}
